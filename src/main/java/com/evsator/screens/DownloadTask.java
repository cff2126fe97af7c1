/*
 * Downloads files named by place records near the device. run() sets up the task stored in
 * owner.poller and sends a POI request for the area around the device, with that task as listener.
 * onReceive() then walks the reply's typed blocks and reads records from the blocks that match.
 * For each record close enough, it fetches its codeA file and, if the image option is on, its
 * nameE image, but only when no local copy exists. Progress is counted in owner.retryCount and
 * owner.elapsedSeconds and shown in host.statusField, and the cancelled flag stops a reply part
 * way through.
 */
package com.evsator.screens;

import com.evsator.map.DataMessage;
import com.evsator.map.MapPoint;
import com.evsator.map.PlaceRecord;
import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.Log;
import com.evsator.draw.Message;
import com.evsator.draw.PacketListener;
import com.evsator.draw.PoiRequest;
import com.evsator.draw.Util;
import com.evsator.translation.Translation;

/**
 * State shared by run() and onReceive(): name, buffer and position are set per request, entry is
 * one record object reused for every record read, and type and blockLength hold the header of the
 * block being parsed.
 */
final class DownloadTask implements PacketListener, Runnable {
    private int blockLength;
    private String name;
    private PlaceRecord entry;
    private AvlTreeMap buffer;
    private short type;
    private ConnectingForm owner;
    private MapPoint position;
    ConnectingForm host;
    /**
     * Checked before each record in onReceive(); when true, it returns at once and leaves the rest
     * of the message unread.
     */
    boolean cancelled;

    public final void run() {
        try {
            // All request state goes on the task in owner.poller, the same object passed to send()
            // as listener, so its onReceive() sees these values.
            this.owner.poller.cancelled = false;
            final DownloadTask poller;
            (poller = this.owner.poller).name = null;
            poller.entry = new PlaceRecord();
            poller.buffer = new AvlTreeMap();
            this.owner.poller.buffer = this.owner.device.areaAround(10000);
            this.owner.poller.name = host.address;
            this.owner.poller.position = this.owner.device;
            new PoiRequest().send(new DataMessage(), AppSettings.getConfig(), this.owner.poller.buffer, 0, 1, this.owner.poller);
            this.host.statusField.setText(Translation.get(56));
        }
        catch (Exception ex) {
            this.host.statusField.setText(ex.getMessage());
        }
        // Runs after send() returns or fails, so a receive still looping on this poller stops at
        // its next record.
        this.owner.poller.cancelled = true;
    }

    @Override
    public final void onReceive(final Message message) {
        final DataMessage dataMessage = (DataMessage) message;
        // Distance limit from the retry field times 1000, so text "5" gives 5000; non-numeric text
        // throws NumberFormatException out of onReceive().
        final int maximumDeviation = Integer.parseInt(this.owner.retryField.getText()) * 1000;
        int loadImages = 1;
        Integer.parseInt(this.owner.timeoutField.getText());
        final RadioChoice firstOption = ConnectingForm.getFirstOption(this.owner);
        // Images are fetched only while entry 0 of the first option is selected.
        if (!firstOption.isSelected(0)) {
            loadImages = 0;
        }
        final RadioChoice secondOption = ConnectingForm.getSecondOption(this.owner);
        secondOption.isSelected(0);
        // Each block starts with its type and length; blocks of other types are skipped.
        while (!dataMessage.reader.atEnd()) {
            this.type = (short)dataMessage.reader.readShort();
            this.blockLength = dataMessage.reader.readInt();
            // end is counted from the reader position after the header, and records are read while
            // the reader is more than 2 short of it: with blockLength 100 read up to position 6,
            // end is 106 and reading stops at 104.
            final int end = dataMessage.reader.position() + this.blockLength;
            if (Util.matchesType(this.name, this.type)) {
                while (dataMessage.reader.position() < end - 2) {
                    if (this.cancelled) {
                        return;
                    }
                    this.entry.readFrom(dataMessage.reader);
                    // Only records whose point, built from startIndex and endIndex, lies closer to
                    // the device position than maximumDeviation lead to downloads.
                    if (new MapPoint(this.entry.startIndex, this.entry.endIndex, (byte)0).realDistance(this.position) < maximumDeviation) {
                        try {
                            if (this.entry.codeA != null && this.entry.codeA.length() > 1) {
                                try {
                                    // A file already at its local path is not fetched again; each
                                    // new fetch adds one to owner.retryCount and rewrites the
                                    // status line, and a failure is only logged before moving on
                                    // to the next record.
                                    if (!Util.fileExists(Util.localPath(this.entry.codeA))) {
                                        Util.download(this.entry.codeA, Util.localPath(this.entry.codeA));
                                        this.owner.retryCount++;
                                        this.host.statusField.setText(Translation.get(57) + this.owner.retryCount + Translation.get(58) + this.owner.elapsedSeconds + Translation.get(59));
                                        System.gc();
                                    }
                                }
                                catch (Exception obj) {
                                    if (AppSettings.logEnabled) {
                                        Log.debug(new StringBuffer().append("Exception downloading file : ").append(this.entry.codeA).append(" :").append(obj.getMessage()).toString());
                                    }
                                }
                            }
                        }
                        catch (Exception ex2) {
                            if (AppSettings.downloadLogEnabled) {
                                Log.debug("Error downloading text");
                            }
                        }
                        try {
                            // Same rule for the image named by nameE, gated by loadImages;
                            // successful fetches are counted in owner.elapsedSeconds.
                            if (loadImages != 0 && this.entry.nameE != null && this.entry.nameE.length() > 1 && !Util.fileExists(Util.localPath(this.entry.nameE))) {
                                Util.download(this.entry.nameE, Util.localPath(this.entry.nameE));
                                ++this.owner.elapsedSeconds;
                                this.host.statusField.setText(Translation.get(57) + this.owner.retryCount + Translation.get(58) + this.owner.elapsedSeconds + Translation.get(59));
                            }
                        }
                        catch (Exception ex3) {
                            if (AppSettings.downloadLogEnabled) {
                                Log.debug("Exception downloading image");
                            }
                        }
                    }
                }
            }
            else {
                // Unmatched blocks skip blockLength - 2 bytes, the same span the record loop would
                // read.
                dataMessage.reader.skip(this.blockLength - 2);
            }
        }
    }

    /**
     * host starts null and must be set before run() or a matching reply, since both write to
     * host.statusField.
     */
    DownloadTask(final ConnectingForm owner) {
        this.blockLength = -1;
        this.name = null;
        this.type = -1;
        this.entry = null;
        this.buffer = null;
        this.cancelled = false;
        this.host = null;
        this.owner = owner;
    }
}

/*
 * Opens the file URL in path through the Connector and, depending on the two request flags, hands
 * back a stream to read, deletes the file, or checks that it exists. A caller sets the public
 * flags, runs the task, often on another thread, then reads stream and notFound once notify()
 * wakes it. Nothing in run() clears notFound, so each task is meant for one run.
 */
package com.evsator.collections;

import com.evsator.ui.AppConfig;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Runs one file operation on the connection URL in path: read when neither flag is set, otherwise
 * delete and/or exists check. Results are left in the public fields.
 */
public final class FileTask implements Runnable {

    /**
     * Connection URL passed to Connector.open in every branch.
     */
    private String path;
    /**
     * Set only by the read branch; stays null when opening or wrapping fails.
     */
    public InputStream stream;
    /**
     * Set true for a missing file in any branch, and for exceptions in the read and exists
     * branches but not in the delete branch.
     */
    public boolean notFound;
    /**
     * Must be set between construction and run(); the constructor clears both flags.
     */
    public boolean deleteRequested;
    public boolean existRequested;

    /**
     * The handle argument is not kept.
     */
    public FileTask(String path, FileHandle handle) {
        stream = null;
        this.notFound = false;
        this.deleteRequested = false;
        this.existRequested = false;
        this.path = path;
    }

    public final void run() {
        // All work holds this object's monitor and ends in notify(), so a caller can wait() on the
        // task until the result fields are set.
        synchronized (this) {
            if (!this.deleteRequested && !this.existRequested) {
                if (AppConfig.debugLogging) {
                    Log.debug("Starting fs file retrieval thread");
                }
                // Kept outside the try so the catch can close a connection that opened before the
                // failure.
                FileConnection clientConnection = null;

                try {
                    clientConnection = (FileConnection) Connector.open(this.path, Connector.READ);
                    if (!clientConnection.exists()) {
                        if (AppConfig.debugLogging) {
                            Log.debug("File not found : " + path);
                        }
                        notFound = true;
                    }
                    // The input stream is wrapped together with its connection before the
                    // connection is closed.
                    this.stream = new FileStream(clientConnection.openInputStream(), clientConnection);
                    clientConnection.close();
                } catch (Exception e) {
                    if (AppConfig.debugLogging) {
                        Log.debug("Exception while opening file : " + e.getMessage());
                    }
                    System.out.println("Could not open file " + path);
                    System.out.println("Reason : " + e.getMessage());
                    // An open failure is reported the same way as a missing file, so the caller
                    // cannot tell the two apart.
                    notFound = true;
                    try {
                        if (clientConnection != null) {
                            clientConnection.close();
                        }
                    } catch (Exception ce) {
                    }
                }

            }
            // Flags are tested in turn: with both set, delete runs and then the exists check, and
            // either can set notFound.
            if (deleteRequested) {
                FileConnection clientConnection = null;
                try {
                    // delete() requires READ_WRITE.
                    clientConnection = (FileConnection) Connector.open(this.path, Connector.READ_WRITE);
                    if (!clientConnection.exists()) {
                        if (AppConfig.debugLogging) {
                            Log.debug("File not found for delete : " + path);
                        }
                        notFound = true;
                    } else {
                        clientConnection.delete();
                    }
                    clientConnection.close();
                } catch (Exception e) {
                    if (AppConfig.debugLogging) {
                        Log.debug("Exception while waiting for file io : " + e.getMessage());
                    }
                    try {
                        if (clientConnection != null) {
                            clientConnection.close();
                        }
                    } catch (Exception ce) {
                    }
                }
            }
            if (existRequested) {
                FileConnection clientConnection = null;
                try {
                    clientConnection = (FileConnection) Connector.open(this.path, Connector.READ);
                    if (!clientConnection.exists()) {
                        if (AppConfig.debugLogging) {
                            Log.debug("File not found for exist check : " + path);
                        }
                        notFound = true;
                    }
                } catch (Exception e) {
                    if (AppConfig.debugLogging) {
                        Log.debug("Exception while waiting for file io : " + e.getMessage());
                    }
                    notFound = true;
                } finally {
                    try {
                        if (clientConnection != null) {
                            clientConnection.close();
                        }
                    } catch (Exception e) {
                        if (AppConfig.debugLogging) {
                            Log.debug("Exception while closing connector : " + e.getMessage());
                        }
                    }
                }

            }
            // Called inside the synchronized block, as notify() requires, and after every branch,
            // so a waiting caller always wakes.
            notify();
        }
    }
}

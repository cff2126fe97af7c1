/*
 * Parses .wts XML through XmlParser into a TrainingSchedule, which acts as the parse handler.
 * Blocks are read back by setting blockIndex and calling getCurrentBlock. Actions and conditions
 * sit in maps keyed by Integer position. The tests check field codes, range bounds including open
 * ends, and what evaluateField returns for a block that has just started.
 */
package com.evsator.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.xml.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

/** .wts schedules parsed into TrainingSchedule's blocks, actions and conditions. */
public class TrainingScheduleTest {

    /**
     * The schedule itself receives the parse events. The stream is closed only after parse returns
     * normally.
     */
    private static TrainingSchedule parse(InputStream in) throws Exception {
        TrainingSchedule schedule = new TrainingSchedule();
        XmlParser.parse(in, schedule, 1024);
        in.close();
        return schedule;
    }

    /**
     * This sets blockIndex as a side effect, so later getCurrentBlock calls see the same block. It
     * returns condition 0 of the given action.
     */
    private static TrainingCondition condition(TrainingSchedule s, int block, int action) {
        s.blockIndex = block;
        TrainingAction a = (TrainingAction) s.getCurrentBlock().actions.get(new Integer(action));
        return (TrainingCondition) a.conditions.get(new Integer(0));
    }

    @Test
    public void exampleScheduleBuildsItsBlocks() throws Exception {
        TrainingSchedule s = parse(new FileInputStream("fs/c/WT/Example.wts"));
        // blockIndex selects a block by its id, as rangeForms shows with a block whose id is 4.
        s.blockIndex = 1;
        TrainingBlock run = s.getCurrentBlock();
        assertEquals(2, run.actionCount);
        TrainingAction prompt = (TrainingAction) run.actions.get(new Integer(0));
        assertEquals(5, prompt.frequency);
        assertEquals(60, prompt.repeatDelay);
        assertEquals("playgen-faster", prompt.actionExec);
        assertEquals(4, condition(s, 1, 0).field); // speed
        assertEquals(12000, condition(s, 1, 0).rangeMax);
        assertEquals(2, condition(s, 1, 1).field); // blockdistance
        assertEquals(5000, condition(s, 1, 1).rangeMin);
        assertEquals(0, condition(s, 0, 0).field); // blocktime
        // setBlock moves blockIndex to 2 before reading that block's first action.
        assertEquals("end", ((TrainingAction) setBlock(s, 2).actions.get(new Integer(0))).actionExec);
        s.blockIndex = 3;
        // With no block of id 3, getCurrentBlock returns null.
        assertNull(s.getCurrentBlock());
    }

    private static TrainingBlock setBlock(TrainingSchedule s, int id) {
        s.blockIndex = id;
        return s.getCurrentBlock();
    }

    @Test
    public void rangeForms() throws Exception {
        // The four ranges cover the forms min-max, -max, min- and a bare number.
        String xml = "<s><block><id>4</id>"
                + "<action><condition><field>HR</field><range>60-120</range></condition></action>"
                + "<action><condition><field>pace</field><range>-90</range></condition></action>"
                + "<action><condition><field>tracktime</field><range>30-</range></condition></action>"
                + "<action><condition><field>trackdistance</field><range>90</range></condition></action>"
                + "</block></s>";
        TrainingSchedule s = parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        TrainingCondition c = condition(s, 4, 0);
        assertEquals(6, c.field); // hr, the heart rate
        assertEquals(60, c.rangeMin);
        assertEquals(120, c.rangeMax);
        c = condition(s, 4, 1);
        // "pace" is not a known field name; it gives -1 and the parse carries on.
        assertEquals(-1, c.field); // unknown name
        assertEquals(Integer.MIN_VALUE, c.rangeMin); // open lower end
        assertEquals(90, c.rangeMax);
        c = condition(s, 4, 2);
        // tracktime maps to field code 1.
        assertEquals(1, c.field);
        assertEquals(30, c.rangeMin);
        assertEquals(Integer.MAX_VALUE, c.rangeMax); // open upper end
        c = condition(s, 4, 3);
        // Only rangeMax is checked for the bare number.
        assertEquals(90, c.rangeMax); // no dash: the value is the maximum
    }

    @Test
    public void blockSpeedAndHeartRateAreJudgedInTheFirstSecond() throws Exception {
        com.evsator.ui.AppController app = new com.evsator.ui.AppController(null);
        // A non-null traceSet is the state the comment calls track recording on.
        app.traceSet = new com.evsator.cache.GpsStatus(); // track recording on
        TrainingSchedule s = new TrainingSchedule();
        TrainingBlock block = new TrainingBlock(s);
        // markTrackStart sets the block's start, so evaluating right after it gives the
        // first-second case.
        block.markTrackStart();
        assertEquals(0, s.evaluateField((short) 5, block)); // blockspeed, just started
        com.evsator.ui.AppController.heartRate = 142;
        try {
            assertEquals(142, s.evaluateField((short) 6, block)); // hr
        } finally {
            // heartRate is static, so it is reset even on failure to keep other tests from seeing
            // 142.
            com.evsator.ui.AppController.heartRate = 0;
        }
    }
}

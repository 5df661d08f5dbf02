import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The instructions (choice 4, state 11) in the dialog, and the rules of the dialog and the sine table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstructionsTest extends GameTest {

    @Test
    public void a_instructionsScrollWithinBoundsAndFireCloses() throws Exception {
        toMainMenu(RIGHT_SOFT);
        // From choice 1, three steps right reach choice 4.
        for (int n = 0; n < 3; n++) {
            press(RIGHT);
        }
        press(FIRE);
        waitState(11);
        assertTrue(MainCanvas.dialogOpen);
        assertEquals("/ins.d", MainCanvas.dialog.file);
        // selected runs from 0 to count - 1.
        int last = MainCanvas.dialog.count - 1;
        assertTrue("the instructions need scrolling", last > 0);
        // One press more than the lines each way: the selection stops at both ends.
        for (int n = 0; n <= last; n++) {
            press(DOWN);
        }
        assertEquals(last, MainCanvas.dialog.selected);
        for (int n = 0; n <= last; n++) {
            press(UP);
        }
        assertEquals(0, MainCanvas.dialog.selected);
        press(FIRE);
        waitState(4);
        assertNull(MainCanvas.dialog);
        assertTrue(!MainCanvas.dialogOpen);
    }

    @Test
    public void b_aLongParagraphWrapsWithinThePanel() {
        Dialog dialog = new Dialog();
        StringBuffer paragraph = new StringBuffer();
        for (int n = 0; n < 40; n++) {
            paragraph.append("word ");
        }
        dialog.text.append(paragraph);
        // A panel of four lines (6 px padding top and bottom).
        int shown = 4;
        // The panel height is 12 px of padding plus four font lines.
        dialog.open(12 + shown * TextUtil.fontHeight, false);
        // count is the number of scroll positions, so the lines are positions + shown - 1: 10
        // lines shown 4 at a time give 7 positions.
        int lines = dialog.count + shown - 1;
        // The panel keeps 8 px clear at each side.
        int width = MainCanvas.canvasWidth - 16;
        int total = TextUtil.textWidth(paragraph.toString().trim());
        // No line is wider than the panel, and no line but the last has room for one more word.
        assertTrue(lines + " lines", lines * width >= total);
        assertTrue(lines + " lines", (lines - 1) * (width - TextUtil.textWidth(" word")) < total);
        assertEquals(0, dialog.selected);
    }

    @Test
    public void c_sinAndCosInFixedPoint() {
        // Results are scaled by 256, so sin 30 = 0.5 × 256 = 128.
        assertEquals("0 256 0 -256", Assets.sin(0) + " " + Assets.sin(90) + " " + Assets.sin(180) + " " + Assets.sin(270));
        assertEquals("256 0 -256 0", Assets.cos(0) + " " + Assets.cos(90) + " " + Assets.cos(180) + " " + Assets.cos(270));
        // Sine is odd, the angle repeats every 360 degrees (45 + 720 matches 45), and cosine is
        // even.
        assertEquals(Assets.sin(30), -Assets.sin(-30));
        assertEquals(128, Assets.sin(30));
        assertEquals(Assets.sin(45), Assets.sin(45 + 720));
        assertEquals(Assets.cos(60), Assets.cos(-60));
    }
}

/*
 * Tests the Cordova printer plug-in end to end under Robolectric. Each test starts a plug-in
 * through PrinterExample, either bound to a StandInPrinterService or to none, then runs actions
 * with raw JSON arguments. It checks two things: the result lines JavaScript would receive, and
 * the text the service wrote on its paper. Binding and broadcast delivery are checked by reading
 * back the messages logged under the plug-in's tag.
 */
package com.sunmi.innerprinter;

import static com.sunmi.innerprinter.PrinterExample.broadcast;
import static com.sunmi.innerprinter.PrinterExample.execute;
import static com.sunmi.innerprinter.PrinterExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import woyou.aidlservice.jiuiv5.StandInPrinterService;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * JUnit builds a fresh test instance per test method, so each test gets empty paper; state 1
     * and this serial are the values the state and serial test expects back.
     */
    private final StandInPrinterService service = new StandInPrinterService(1, "SN-TEST-7");

    // A 4x2 PNG.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg==";

    /**
     * lineWrap is fixed at 1, which is why every Text element on the expected paper is followed by
     * "(1 line feed)". The text is pasted in unescaped, so it must not contain quotes or
     * backslashes.
     */
    private static String text(String text, int align, int fontSize, int bold) {
        return "{\"type\":\"Text\",\"params\":{\"text\":\"" + text + "\",\"align\":" + align
                + ",\"lineWrap\":1,\"fontSize\":" + fontSize + ",\"bold\":" + bold + "}}";
    }

    /**
     * Keeps only the message of each entry, in logged order.
     */
    private static List<String> logs() {
        return ShadowLog.getLogsForTag("SunmiInnerPrinter").stream().map(log -> log.msg).toList();
    }

    @Test
    public void startBindsTheServiceAndStatusBroadcastsReachTheReceiver() {
        // start idles the main looper after initializing, so onServiceConnected has already run
        // and logged before these assertions.
        start(service);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(logs().contains("Service connected"));

        broadcast(Printer.OUT_OF_PAPER_ACTION);
        // This action is not one the receiver reacts to, so exactly one status line must be logged
        // across both broadcasts.
        broadcast("woyou.aidlservice.jiuv5.NOT_A_STATUS");
        assertEquals(List.of("Printer status: " + Printer.OUT_OF_PAPER_ACTION),
                logs().stream().filter(msg -> msg.startsWith("Printer status")).toList());
    }

    @Test
    public void startPrintPrintsEveryElementInOrderThenFeedsThePaper() throws Exception {
        // The job is a single JSON array nested in the arguments array, holding seven elements of
        // six types. The expected paper lists them in the same order, with align 0, 1 and 2 shown
        // as left, center and right.
        String args = "[[" + text("SHOP", 1, 32, 1)
                + ",{\"type\":\"BarCode\",\"params\":{\"text\":\"123456\",\"align\":0,\"lineWrap\":0,"
                + "\"symbology\":8,\"width\":2,\"height\":80,\"textPosition\":2}}"
                + ",{\"type\":\"Image\",\"params\":{\"text\":\"\",\"align\":1,\"lineWrap\":0,"
                + "\"width\":40,\"height\":20,\"base64\":\"" + PNG + "\"}}"
                + ",{\"type\":\"QRCode\",\"params\":{\"text\":\"q\",\"align\":1,\"lineWrap\":0,"
                + "\"modulesize\":4,\"errorlevel\":3}}"
                + ",{\"type\":\"Line\",\"params\":{\"text\":\"----\",\"align\":0,\"lineWrap\":0,\"bold\":0}}"
                + ",{\"type\":\"Table\",\"params\":{\"text\":[\"Tea\",\"2.50\"],\"width\":[2,1],"
                + "\"align\":[0,2],\"lineWrap\":0,\"bold\":0,\"fontSize\":20}}"
                + "," + text("Thanks", 0, 24, 0) + "]]";

        assertEquals(List.of("success: \"\""), execute(start(service), "startPrint", args).lines);
        // The bitmap line shows the requested 40x20, not the PNG's own size, because the image is
        // scaled before printing. The paper is fed out once, after the last element.
        assertEquals("text center: [bold size 32] SHOP\n(1 line feed)\n"
                + "barcode left: 123456 (symbology 8, height 80, width 2, text position 2)\n"
                + "bitmap center: 40x20\n"
                + "qrcode center: q (module size 4, error level 3)\n"
                + "text left: [size 24] ----\n"
                + "columns left: [size 20] | Tea (width 2, left) | 2.50 (width 1, right)\n"
                + "text left: [size 24] Thanks\n(1 line feed)\n"
                + "---- paper fed out ----\n", service.paper());
    }

    /**
     * Results ignores anything after the first result that does not keep the callback. A size of 1
     * therefore proves the error came first, not that no success was sent afterwards.
     */
    @Test
    public void badElementsReportAnErrorAndTheRestOfTheJobPrints() throws Exception {
        // Before the service is bound, the job is refused.
        assertEquals(List.of("error: \"打印机服务未连接\""),
                execute(start(null), "startPrint", "[[" + text("Lost", 0, 24, 0) + "]]").lines);

        Printer printer = start(service);
        // "oops" is a string, not an object, so the error carries no element label.
        List<String> results = execute(printer, "startPrint", "[[\"oops\"," + text("After", 0, 24, 0) + "]]").lines;
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("error: \"获取数据过程中出错"));

        // Empty params lack the fields a Text element needs, so the error is prefixed with that
        // element's label.
        results = execute(printer, "startPrint", "[[{\"type\":\"Text\",\"params\":{}}," + text("Next", 0, 24, 0) + "]]").lines;
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("error: \"打印文字 获取数据过程中出错"));

        // A data URL is not plain base64.
        results = execute(printer, "startPrint", "[[{\"type\":\"Image\",\"params\":{\"text\":\"\",\"align\":0,"
                + "\"lineWrap\":0,\"width\":8,\"height\":8,\"base64\":\"data:image/png;base64," + PNG + "\"}},"
                + text("Last", 0, 24, 0) + "]]").lines;
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("error: \"打印图像 获取数据过程中出错"));
        // The elements after each bad one still printed, and each job still ended with a feed-out.
        assertEquals("text left: [size 24] After\n(1 line feed)\n---- paper fed out ----\n"
                + "text left: [size 24] Next\n(1 line feed)\n---- paper fed out ----\n"
                + "text left: [size 24] Last\n(1 line feed)\n---- paper fed out ----\n", service.paper());
    }

    @Test
    public void stateAndSerialNumberAnswerThroughSuccessAndWithoutAServiceThroughError() throws Exception {
        Printer unbound = start(null);
        Printer printer = start(service);
        // The state arrives as a bare number, and the serial number as a JSON string.
        assertEquals(List.of("success: 1"), execute(printer, "updatePrinterState", "[]").lines);
        assertEquals(List.of("success: \"SN-TEST-7\""), execute(printer, "getPrinterSerialNo", "[]").lines);

        // Only the error status is checked here, not its message text.
        for (String action : Arrays.asList("updatePrinterState", "getPrinterSerialNo")) {
            List<String> results = execute(unbound, action, "[]").lines;
            assertEquals(1, results.size());
            assertTrue(results.get(0).startsWith("error: "));
        }
    }

    @Test
    public void printColumnsStringPrintsTheRowOrReportsThePrintersError() throws Exception {
        Printer printer = start(service);
        // The arguments are texts, widths and aligns. No font size is given, so the row shows the
        // service's current size of 24.
        assertEquals(List.of("success: \"\""),
                execute(printer, "printColumnsString", "[[\"Tea\",\"2.50\"],[2,1],[0,2]]").lines);
        // The service rejects the mismatched lengths through onRaiseException, and the plug-in
        // passes that message on as the error.
        assertEquals(List.of("error: \"texts, widths and aligns differ in length: 2, 1, 2\""),
                execute(printer, "printColumnsString", "[[\"Tea\",\"2.50\"],[2],[0,2]]").lines);
        // Only the first row appears on the paper, because the mismatched call returns before
        // printing.
        assertEquals("columns left: [size 24] | Tea (width 2, left) | 2.50 (width 1, right)\n", service.paper());
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // execute returns false for an action it does not know, and no callback result is sent, so
        // the single line is the one PrinterExample adds.
        assertEquals(List.of("invalid action"), execute(start(service), "cutPaper", "[]").lines);
    }
}

/*
 * Exercises each @ReactMethod of the module through Host, with location already granted so
 * initialize succeeds at once. last() reduces each output line to kind, status, optional error and
 * message. Calls the module checks itself answer at once, failures on errorCallback. Results from
 * the reader or gateway arrive only after host.idle(), and both success and failure print as
 * callback. Most transaction tests first run connectReader, since without a reader or a keyed card
 * number the module refuses transaction calls.
 */
package com.syneno.epnswipeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RNEpnswipeitModuleTest {
    /**
     * The paired reader's Bluetooth address; connect replies quote it, and addresses other than
     * this one are refused.
     */
    private static final String READER = "00:11:22:33:44:55";
    /**
     * A keyed card number that passes the controller's card check; replies show only its last four
     * digits.
     */
    private static final String CARD = "4111111111111111";
    private final List<String> out = new ArrayList<>();
    private Host host;
    private RNEpnswipeitModule module;
    private Callback callback;
    private Callback errorCallback;

    @Before
    public void setUp() {
        // Granted before Host builds the module, so initialize replies at once instead of
        // prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host = new Host(out::add);
        module = host.module;
        callback = host.callback("callback");
        errorCallback = host.callback("errorCallback");
        module.initialize("Acme", "key", callback, errorCallback);
    }

    /** The last reply or event as "kind status [error] message". */
    private String last() {
        String line = out.get(out.size() - 1);
        // For callback {"status":"error","error":"NOT_CONNECTED","message":"No reader
        // connected."}, the text before the first brace is "callback ", which gives "callback
        // error NOT_CONNECTED No reader connected." The first brace must open the JSON, so kinds
        // and event names cannot contain one.
        int brace = line.indexOf('{');
        JSONObject json = (JSONObject) JSONValue.parse(line.substring(brace));
        return line.substring(0, brace) + json.get("status")
                + (json.containsKey("error") ? " " + json.get("error") : "") + " " + json.get("message");
    }

    /**
     * The reader is paired first because the scan only reports paired devices. Idling after each
     * call delivers the scan result and then the connection event before the test's next step.
     */
    private void connectReader() {
        host.pairReader("Reader A", READER);
        module.startBTScan(callback, errorCallback);
        host.idle();
        module.connect(READER, callback, errorCallback);
        host.idle();
    }

    /**
     * Keeps only the controller's "set ..." debug lines, one per value setter while debugging is
     * on, so other logged calls such as enableDebugging or connect don't count.
     */
    private List<String> controllerLog() {
        return ShadowLog.getLogsForTag("ePNDeviceController").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("set ")).collect(Collectors.toList());
    }

    /**
     * Keys a card with an expiry, which the swipe reply later reports as 12/30.
     */
    private void keyCard(String cardNo) {
        module.setCardNum(cardNo, callback, errorCallback);
        module.setExpirationDate("12", "30", callback, errorCallback);
    }

    @Test
    public void packageLoadsTheModuleUnderItsJsName() {
        // A second package call gives a module named RNEpnswipeit, the name JS finds it under.
        List<NativeModule> modules = new RNEpnswipeitPackage().createNativeModules(host.context);
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof RNEpnswipeitModule);
        assertEquals("RNEpnswipeit", modules.get(0).getName());
    }

    @Test
    public void initializeWithPermissionReplies() {
        assertEquals("callback success initialized!", last());
    }

    @Test
    public void debuggingTurnsTheControllersLogOnAndOff() {
        // The module's method is named enalbeDebugging; only the first setAmount, made while
        // debugging is on, is logged.
        module.enalbeDebugging(true);
        module.setAmount("1.00", callback, errorCallback);
        module.enalbeDebugging(false);
        module.setAmount("2.00", callback, errorCallback);
        assertEquals(List.of("set amount"), controllerLog());
    }

    @Test
    public void scanReportsPairedReadersOrTimesOut() {
        module.setCardNum(CARD, callback, errorCallback);
        module.setTrantype("SALE", callback, errorCallback);
        module.startBTScan(callback, errorCallback);
        // startBTScan replies at once, before any scan outcome, which arrives only after idle.
        assertEquals("callback success startBTScan done", last());
        host.idle();
        // none paired: the timeout answers the pending setTrantype callback, and no event comes
        assertEquals("callback error onBTScanTimeout()", last());

        // Once a device is paired, the same scan reports it as a BTScanResult event holding a JSON
        // array of name and address.
        host.pairReader("Reader A", READER);
        module.startBTScan(callback, errorCallback);
        host.idle();
        assertEquals("event BTScanResult success [{\"address\":\"" + READER + "\",\"name\":\"Reader A\"}]", last());
    }

    @Test
    public void stopBTScanIsAnsweredByOnBTStopped() {
        module.stopBTScan(callback, errorCallback);
        // Only initialize's reply so far: stopBTScan answers nothing until onBTStopped arrives,
        // and that comes as callback with status error.
        assertEquals(1, out.size());
        host.idle();
        assertEquals("callback error onBTStopped()", last());
    }

    @Test
    public void connectAnswersWithTheReadersNameAndAddress() {
        connectReader();
        // The connect reply waits for the device to connect and carries the name it was paired
        // under.
        assertEquals("callback success onDeviceConnected() name:Reader A address:" + READER, last());
    }

    @Test
    public void connectToAnUnknownAddressFailsBeforeAndAfterAConnect() {
        // An address that was never paired is refused at once on errorCallback, with nothing to
        // wait for.
        module.connect("AA:BB:CC:DD:EE:FF", callback, errorCallback);
        assertEquals("errorCallback error Could not find device address: AA:BB:CC:DD:EE:FF", last());
        connectReader();
        // Being connected to one reader doesn't make other addresses known.
        module.connect("AA:BB:CC:DD:EE:FF", callback, errorCallback);
        assertEquals("errorCallback error Could not find device address: AA:BB:CC:DD:EE:FF", last());
    }

    @Test
    public void disconnectRepliesAndTheControllerDisconnects() {
        connectReader();
        module.disconnect(callback, errorCallback);
        // The disconnect reply comes at once and names the address that was connected.
        assertEquals("callback success Disconnected from " + READER, last());
        keyCard(CARD);
        // With a card keyed, the module passes the call on, and the controller reports
        // NOT_CONNECTED, which shows the disconnect reached it.
        module.startTransaction("Acme", "SWIPE", callback, errorCallback);
        host.idle();
        assertEquals("callback error NOT_CONNECTED No reader connected.", last());
    }

    @Test
    public void transactionDetailsReplyAtOnceAndReachTheController() {
        module.enalbeDebugging(true);
        module.setAmount("10.00", callback, errorCallback);
        assertEquals("callback success Set amount to: 10.00", last());
        module.setDescription("Coffee", callback, errorCallback);
        assertEquals("callback success Set description to: Coffee", last());
        module.setEmail("a@b.c", callback, errorCallback);
        assertEquals("callback success Set email to: a@b.c", last());
        module.setCompany("Acme", callback, errorCallback);
        assertEquals("callback success Set company to: Acme", last());
        module.setInvoice("INV-7", callback, errorCallback);
        assertEquals("callback success Set invoice number to: INV-7", last());
        // The debug lines show each value was handed to the controller in call order; setInvoice
        // arrives as invoice.
        assertEquals(List.of("set amount", "set description", "set email", "set company", "set invoice"), controllerLog());
    }

    @Test
    public void customerDetailsReplyAtOnceAndReachTheController() {
        module.enalbeDebugging(true);
        module.setFirstName("Ann", callback, errorCallback);
        assertEquals("callback success Set first name to: Ann", last());
        module.setLastName("Lee", callback, errorCallback);
        assertEquals("callback success Set last name to: Lee", last());
        module.setAddress("1 Main St", callback, errorCallback);
        assertEquals("callback success Set address to: 1 Main St", last());
        module.setCity("Reno", callback, errorCallback);
        assertEquals("callback success Set city to: Reno", last());
        module.setState("NV", callback, errorCallback);
        assertEquals("callback success Set state to: NV", last());
        module.setZipCode("89501", callback, errorCallback);
        assertEquals("callback success Set zip to: 89501", last());
        module.setPhone("555-0100", callback, errorCallback);
        assertEquals("callback success Set phone to: 555-0100", last());
        // setZipCode's reply says zip, but the controller logs it as zipCode.
        assertEquals(List.of("set firstName", "set lastName", "set address", "set city", "set state", "set zipCode", "set phone"),
                controllerLog());
    }

    @Test
    public void tranTypeIsSetOnTheControllerAndOtherValuesSelectSale() {
        connectReader();
        module.setAmount("5.00", callback, errorCallback);
        keyCard(CARD);
        // RETURN matches a transaction type and posts as RETURN with ID 1.
        module.setTrantype("RETURN", callback, errorCallback);
        module.postTransaction(callback, errorCallback);
        host.idle();
        assertEquals("callback success APPROVED TransID:1 Type:RETURN Amount:5.00 Card:1111", last());
        // Lower-case return matches no type, so the post goes as SALE. IDs count up within one
        // controller, so this one is 2.
        module.setTrantype("return", callback, errorCallback);
        module.postTransaction(callback, errorCallback);
        host.idle();
        assertEquals("callback success APPROVED TransID:2 Type:SALE Amount:5.00 Card:1111", last());
    }

    @Test
    public void swipeReturnsMaskedCardData() {
        connectReader();
        module.setFirstName("Ann", callback, errorCallback);
        module.setLastName("Lee", callback, errorCallback);
        keyCard(CARD);
        // A SWIPE start reads the keyed card, and the reply is a JSON array of the card data.
        module.startTransaction("Acme", "SWIPE", callback, errorCallback);
        host.idle();
        String reply = last();
        assertTrue(reply, reply.startsWith("callback success ["));
        // Twelve stars and then the last four digits; the full number must appear nowhere in the
        // reply.
        assertTrue(reply, reply.contains("\"maskedPAN\":\"************1111\""));
        assertTrue(reply, reply.contains("\"cardholderName\":\"Ann Lee\""));
        // The reply's JSON writes the slash of 12/30 escaped as \/.
        assertTrue(reply, reply.contains("\"expirationDate\":\"12\\/30\""));
        assertFalse(reply, reply.contains(CARD));
    }

    @Test
    public void chipCardGoesOnline() {
        connectReader();
        keyCard(CARD);
        module.startTransaction("Acme", "SWIPE_AND_INSERT", callback, errorCallback);
        host.idle();
        // SWIPE_AND_INSERT goes to the online EMV step instead of returning card data.
        assertEquals("callback success onOnlineEMVProcess() Started: Reader A address:" + READER, last());
    }

    @Test
    public void badCardIsABadSwipe() {
        connectReader();
        // Differs from CARD only in its last digit, so it fails the card check and the read counts
        // as a bad swipe.
        keyCard("4111111111111112");
        module.startTransaction("Acme", "SWIPE", callback, errorCallback);
        host.idle();
        assertEquals("callback success onBadSwipe()", last());
    }

    @Test
    public void startTransactionNeedsACompany() {
        connectReader();
        // An empty company is refused by the module at once, before anything reaches the reader.
        module.startTransaction("", "SWIPE", callback, errorCallback);
        assertEquals("errorCallback error Missing company in start transaction.", last());
    }

    @Test
    public void gatewayRefusalComesThroughOnError() {
        connectReader();
        keyCard(CARD);
        // Set after keyCard, so the card is valid and only the amount is refused. The gateway's
        // refusal comes as callback error DECLINED, not on errorCallback.
        module.setAmount("-3", callback, errorCallback);
        module.postTransaction(callback, errorCallback);
        host.idle();
        assertEquals("callback error DECLINED Amount must be a positive decimal.", last());
    }

    @Test
    public void authOnlyPostsAsAuthOnly() {
        connectReader();
        module.setAmount("20", callback, errorCallback);
        keyCard(CARD);
        module.postAuthOnlyTransaction(callback, errorCallback);
        host.idle();
        // An auth-only post reports AUTH_ONLY, and the amount is echoed as given: 20, not 20.00.
        assertEquals("callback success APPROVED TransID:1 Type:AUTH_ONLY Amount:20 Card:1111", last());
    }

    @Test
    public void voidTransactionVoidsAnApprovedOne() {
        connectReader();
        module.setAmount("9.99", callback, errorCallback);
        keyCard(CARD);
        module.postTransaction(callback, errorCallback);
        host.idle();
        // Voiding needs the approved transaction's ID, 1, and its exact amount; the reply repeats
        // both.
        module.voidTransaction("9.99", "1", callback, errorCallback);
        host.idle();
        assertEquals("callback success VOIDED TransID:1 Amount:9.99", last());
    }

    @Test
    public void voidTransactionNeedsAmountAndTransID() {
        connectReader();
        module.voidTransaction("", "1", callback, errorCallback);
        // An empty amount is refused by the module at once, before the controller is asked.
        assertEquals("errorCallback error Missing amount and/or transID.", last());
    }

    @Test
    public void clearTransactionDropsThePendingValues() {
        connectReader();
        module.setAmount("4.00", callback, errorCallback);
        keyCard(CARD);
        module.clearTransaction(callback, errorCallback);
        assertEquals("callback success Completed clearTransaction()", last());
        module.postTransaction(callback, errorCallback);
        host.idle();
        // The amount and card set above were dropped, so the post is declined, and the amount is
        // the first thing checked.
        assertEquals("callback error DECLINED Amount must be a positive decimal.", last());
    }

    @Test
    public void manualEntryWorksWithoutAReader() {
        // There is no connectReader here: a keyed card number is enough for the module to accept
        // transaction calls.
        module.setAmount("3.50", callback, errorCallback);
        module.setCardNum(CARD, callback, errorCallback);
        assertEquals("callback success Set card number", last());
        module.setCVV2("123", callback, errorCallback);
        assertEquals("callback success Set CVV2", last());
        module.setExpirationDate("12", "30", callback, errorCallback);
        assertEquals("callback success Set expiration date to: 12/30", last());
        module.postTransaction(callback, errorCallback);
        host.idle();
        assertEquals("callback success APPROVED TransID:1 Type:SALE Amount:3.50 Card:1111", last());
    }

    @Test
    public void withoutAReaderOrManualEntryTheTransactionCallsFail() {
        // With no card keyed and no reader, every transaction call is refused at once on
        // errorCallback; void and clear use their own wording.
        module.setTrantype("SALE", callback, errorCallback);
        assertEquals("errorCallback error Cannot start transaction, not connected to a device.", last());
        module.startTransaction("Acme", "SWIPE", callback, errorCallback);
        assertEquals("errorCallback error Cannot start transaction, not connected to a device.", last());
        module.postTransaction(callback, errorCallback);
        assertEquals("errorCallback error Cannot start transaction, not connected to a device.", last());
        module.postAuthOnlyTransaction(callback, errorCallback);
        assertEquals("errorCallback error Cannot start transaction, not connected to a device.", last());
        module.voidTransaction("1.00", "1", callback, errorCallback);
        assertEquals("errorCallback error Cannot void transaction, not connected to a device.", last());
        module.clearTransaction(callback, errorCallback);
        assertEquals("errorCallback error Cannot clear transaction, not connected to a device.", last());
    }
}

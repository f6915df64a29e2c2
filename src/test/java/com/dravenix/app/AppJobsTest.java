/*
 * Drives the app end to end under Robolectric against an AppServer that starts on a free loopback
 * port before each test and stops after it, so every test begins again from the data file. The
 * helpers type into views and click, then settle, which waits for the queued AsyncTasks and runs
 * their posted results. next takes the intent a screen started and builds that activity from it,
 * so extras flow from screen to screen as they do in the app. OTP codes are read back from the
 * server with otpSentTo, the way a user would read them from a message.
 */
package com.dravenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The same colour that MainActivity gives a message passed in by extra.
     */
    static final int GREEN = Color.rgb(30, 100, 30);
    AppServer server;
    String domain;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0);
        // Port 0 lets the OS pick a free port, and the port it chose is read back for the domain.
        domain = "localhost:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main looper. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses SERIAL_EXECUTOR, which runs tasks one at a time in order, so this
        // countDown runs only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper; idle runs everything queued there, so
        // delegate callbacks and the activities they start are done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so the listeners set in
        // onCreate are in place.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes and removes the oldest intent this activity started; if it started none, the null
        // fails at getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    static TextView view(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    static void type(Activity a, int id, String text) {
        view(a, id).setText(text);
    }

    static void submit(Activity a, int id) throws Exception {
        // Settling after every click means a test never reads a view before the request that the
        // click started has been answered.
        view(a, id).performClick();
        settle();
    }

    static String text(Activity a, int id) {
        return view(a, id).getText().toString();
    }

    static void assertMessage(Activity a, String text, int color) {
        assertEquals(text, text(a, R.id.lblMsg));
        assertEquals(color, view(a, R.id.lblMsg).getCurrentTextColor());
    }

    MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dravenix.app");
        // the setting points at port 8080; the test's server is on a free port
        return start(MainActivity.class, intent.putExtra("domain", domain));
    }

    PinActivity signIn(String username, String password) throws Exception {
        MainActivity main = launch();
        type(main, R.id.txtUName, username);
        type(main, R.id.txtPass, password);
        submit(main, R.id.btnLogin);
        return next(main, PinActivity.class);
    }

    Otp forgot(Activity from, int link, String username, String mobile, String secret) throws Exception {
        // link is the id of the screen's forgot-password or forgot-pin view, so one helper serves
        // both MainActivity and PinActivity.
        view(from, link).performClick();
        Forgot forgot = next(from, Forgot.class);
        type(forgot, R.id.txtUName, username);
        type(forgot, R.id.txtMobile, mobile);
        // The same secret goes in both boxes so that the confirm check passes.
        type(forgot, R.id.txtCrtl1, secret);
        type(forgot, R.id.txtCrtl2, secret);
        submit(forgot, R.id.btnSubmit);
        return next(forgot, Otp.class);
    }

    <T extends Activity> T confirm(Otp otp, String sentTo, Class<T> type) throws Exception {
        // The OTP the server recorded for that number or address, typed in as a user would.
        type(otp, R.id.txtOtp, server.otpSentTo(sentTo));
        submit(otp, R.id.btnSubmit);
        return next(otp, type);
    }

    Intent signupOtp(String tempId) {
        // Built directly with a temp_id that the server hands out from openSignup; a temp_id it
        // never handed out still lets the screen open, but confirming fails.
        return new Intent(RuntimeEnvironment.getApplication(), Otp.class).putExtra("sn_tag", 1)
                .putExtra("domain", domain).putExtra("temp_id", tempId)
                .putExtra("username", "newuser").putExtra("mobile", "01700000009")
                .putExtra("password", "Fresh+Pass/9").putExtra("pin", "2468")
                .putStringArrayListExtra("apps_info", appsInfo());
    }

    static ArrayList<String> appsInfo() {
        return new ArrayList<>(Arrays.asList(
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.apps_info)));
    }

    @Test
    public void signInFromTheLauncherOpensPinActivityWithTheSession() throws Exception {
        MainActivity main = launch();
        // Three characters fail the four-character minimum before any request is sent, so only the
        // field error appears.
        type(main, R.id.txtUName, "abc");
        submit(main, R.id.btnLogin);
        assertEquals("Enter valid username.", view(main, R.id.txtUName).getError());
        type(main, R.id.txtUName, "demo");
        type(main, R.id.txtPass, "wrong");
        submit(main, R.id.btnLogin);
        assertMessage(main, "Invalid username or password.", Color.RED);
        // A refused sign-in shows the server's text and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        PinActivity pin = signIn("demo", "Demo@123");
        assertEquals("Demo Shop", pin.getTitle().toString());
        // AppServer echoes the request's Host header as usr_info index 2, so this proves the
        // request went to the domain extra and not to the resource setting.
        assertEquals(domain, pin.getIntent().getStringArrayListExtra("usr_info").get(2));
        // prvlg is the answer's second line, passed on as it came.
        assertEquals("1 1 1 1", pin.getIntent().getStringExtra("prvlg"));
    }

    @Test
    public void passwordResetByOtpChangesThePassword() throws Exception {
        Otp otp = forgot(launch(), R.id.txtFPass, "demo", "01700000001", "NewPass9>");
        MainActivity main = confirm(otp, "01700000001", MainActivity.class);
        assertMessage(main, "Password Reset Success.", GREEN);
        // Signing in on the same screen with the old password must now fail.
        type(main, R.id.txtUName, "demo");
        type(main, R.id.txtPass, "Demo@123");
        submit(main, R.id.btnLogin);
        assertMessage(main, "Invalid username or password.", Color.RED);
        signIn("demo", "NewPass9>");
    }

    @Test
    public void pinLoginShowsTheRatesAndRemembersThePin() throws Exception {
        PinActivity pin = signIn("demo", "Demo@123");
        EditText field = (EditText) pin.findViewById(R.id.txtPin);
        type(pin, R.id.txtPin, "1");
        submit(pin, R.id.btnPin);
        assertEquals("Enter your pin.", field.getError());
        // Each click on imgPass toggles the field between a plain number and a hidden one, so two
        // clicks bring it back to hidden.
        pin.findViewById(R.id.imgPass).performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        pin.findViewById(R.id.imgPass).performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, field.getInputType());
        ((CheckBox) pin.findViewById(R.id.chkRem)).setChecked(true);
        // Remember is ticked before a wrong PIN, and the next check shows that a refused PIN is
        // not stored.
        type(pin, R.id.txtPin, "9999");
        submit(pin, R.id.btnPin);
        assertMessage(pin, "Invalid PIN.", Color.RED);
        // signIn opens fresh screens, while the old PinActivity stays alive and is used again
        // below.
        assertEquals("", text(signIn("demo", "Demo@123"), R.id.txtPin));

        type(pin, R.id.txtPin, "1234");
        submit(pin, R.id.btnPin);
        BaseActivity base = next(pin, BaseActivity.class);
        // Three lines, one for each rate row in AppServer's data, each made of the row's 15 values
        // after exep.
        assertEquals(3, text(base, R.id.lblRates).split("\n").length);
        assertTrue(text(base, R.id.lblRates).startsWith("0 1 10 Prepaid"));

        PinActivity again = signIn("demo", "Demo@123");
        assertEquals("1234", text(again, R.id.txtPin));
        assertTrue(((CheckBox) again.findViewById(R.id.chkRem)).isChecked());
    }

    @Test
    public void otpLoginTakesTheOtpSentAtSignIn() throws Exception {
        // AppServer sends otpuser a login OTP during sign-in, and that code is what the PIN screen
        // must then be given.
        PinActivity pin = signIn("otpuser", "Otp@1234");
        assertEquals("OTP", view(pin, R.id.txtPin).getHint().toString());
        assertEquals(View.GONE, pin.findViewById(R.id.txtFPin).getVisibility());
        type(pin, R.id.txtPin, "5678");
        submit(pin, R.id.btnPin);
        assertMessage(pin, "Invalid OTP.", Color.RED);
        type(pin, R.id.txtPin, server.otpSentTo("01700000002"));
        submit(pin, R.id.btnPin);
        next(pin, BaseActivity.class);
    }

    @Test
    public void pinResetByOtpLogsInWithTheNewPin() throws Exception {
        // The forgot link on PinActivity leads back to PinActivity, not to MainActivity, once the
        // OTP is confirmed.
        Otp otp = forgot(signIn("demo", "Demo@123"), R.id.txtFPin, "demo", "01700000001", "4321");
        PinActivity pin = confirm(otp, "01700000001", PinActivity.class);
        assertMessage(pin, "Pin Reset Success.", GREEN);
        type(pin, R.id.txtPin, "4321");
        submit(pin, R.id.btnPin);
        next(pin, BaseActivity.class);
    }

    @Test
    public void signupConfirmationCreatesTheAccount() throws Exception {
        // openSignup records a pending sign-up and sends its OTP; confirming it creates the
        // account with the password from signupOtp, which the sign-in at the end uses.
        Otp otp = start(Otp.class, signupOtp(server.openSignup("newuser", "01700000009")));
        MainActivity main = confirm(otp, "01700000009", MainActivity.class);
        assertMessage(main, "User account created successfully.", GREEN);
        // AppServer gives a new account its username as its title.
        assertEquals("newuser", signIn("newuser", "Fresh+Pass/9").getTitle().toString());
    }

    @Test
    public void upButtonOpensMainActivity() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.txtFPass).performClick();
        // Otp gets temp_id "1", which was never opened; the screen only has to show, since the up
        // button sends no request.
        Activity[] screens = {next(main, Forgot.class), start(Otp.class, signupOtp("1")), signIn("demo", "Demo@123")};
        for (Activity screen : screens) {
            // android.R.id.home is the item id that the action bar's up button delivers.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertNotNull(next(screen, MainActivity.class));
        }
    }

    @Test
    public void forgotChecksItsFieldsAndThePasswordPolicy() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.txtFPass).performClick();
        Forgot forgot = next(main, Forgot.class);
        EditText secret = (EditText) forgot.findViewById(R.id.txtCrtl1);
        type(forgot, R.id.txtUName, "demo");
        type(forgot, R.id.txtMobile, "0170000");
        submit(forgot, R.id.btnSubmit);
        assertEquals("Enter valid mobile.", view(forgot, R.id.txtMobile).getError());
        type(forgot, R.id.txtMobile, "01799999999");
        type(forgot, R.id.txtCrtl1, "NewPass9");
        type(forgot, R.id.txtCrtl2, "NewPass8");
        submit(forgot, R.id.btnSubmit);
        assertEquals("New Password and confirm Password does not match.", secret.getError());
        // Each one lacks one class of character: no capital, no lower-case letter, no digit.
        for (String weak : new String[] {"newpass9", "NEWPASS9", "NewPasss"}) {
            type(forgot, R.id.txtCrtl1, weak);
            type(forgot, R.id.txtCrtl2, weak);
            // Clearing the error first means the assertion sees an error set by this submit, not
            // the one left over from the mismatch.
            secret.setError(null);
            submit(forgot, R.id.btnSubmit);
            assertEquals("Password  contain minimum length Upercase Lowercase Number charecter.", secret.getError());
        }
        type(forgot, R.id.txtCrtl1, "NewPass9");
        type(forgot, R.id.txtCrtl2, "NewPass9");
        submit(forgot, R.id.btnSubmit);
        assertMessage(forgot, "Username and mobile do not match.", Color.RED);
        // A refused request sends no OTP to that number.
        assertNull(server.otpSentTo("01799999999"));
    }

    @Test
    public void forgotByEmailWhenTheAppSendsMail() throws Exception {
        ArrayList<String> apps = appsInfo();
        // Setting apps_info index 5 to "2" switches Forgot to email: the hint, the text on Otp and
        // the address the OTP goes to all follow it.
        apps.set(5, "2");
        // Started directly with the extras that MainActivity passes, so the changed apps_info is
        // the one used.
        Forgot forgot = start(Forgot.class, new Intent().putExtra("taker", 0).putExtra("domain", domain)
                .putStringArrayListExtra("apps_info", apps));
        assertEquals("Email", view(forgot, R.id.txtMobile).getHint().toString());
        type(forgot, R.id.txtUName, "demo");
        type(forgot, R.id.txtMobile, "demo@example.com");
        type(forgot, R.id.txtCrtl1, "Mail4Pass");
        type(forgot, R.id.txtCrtl2, "Mail4Pass");
        submit(forgot, R.id.btnSubmit);
        Otp otp = next(forgot, Otp.class);
        assertEquals("Enter your email OTP within 5 minutes.", text(otp, R.id.lblTitel));
        confirm(otp, "demo@example.com", MainActivity.class);
        signIn("demo", "Mail4Pass");
    }

    @Test
    public void otpRefusesAShortOrWrongCode() throws Exception {
        Otp otp = start(Otp.class, signupOtp(server.openSignup("newuser", "01700000009")));
        type(otp, R.id.txtOtp, "123");
        submit(otp, R.id.btnSubmit);
        assertEquals("Enter valid OTP.", view(otp, R.id.txtOtp).getError());
        String sent = server.otpSentTo("01700000009");
        // Picks a six-digit code sure to differ from the sent one: 000000, unless that was the
        // code sent, and then 111111.
        type(otp, R.id.txtOtp, sent.equals("000000") ? "111111" : "000000");
        submit(otp, R.id.btnSubmit);
        assertMessage(otp, "Invalid OTP.", Color.RED);
        assertNull(shadowOf(otp).getNextStartedActivity());
    }
}

/*
 * Shows a PIN (or OTP) entry screen, verifies the entry against a server and, on success, opens
 * BaseActivity with the parsed reply added to the shared bundle. onCreate reads the launching
 * bundle's usr_info, apps_info and prvlg values to decide which controls appear, and can prefill
 * the PIN from a private file. The submit button builds a query URL and hands it to
 * MyAsyncTaskUrl. The callback parses the XML reply into a flat list ordered by header, saves or
 * clears the remembered PIN, and then either moves on or shows the error in lblMsg. The same
 * bundle object is mutated and forwarded to every activity this screen starts.
 */
package com.dravenix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PinActivity extends AppCompatActivity {
    EditText pin;
    Button btnPin;
    TextView lblMsg;
    CheckBox chkRem;
    Bundle bundle;
    TextView txtFPin;
    ImageView imageView;
    ImageButton imgPass;
    /**
     * True while the PIN is shown as plain digits, false while it is masked; imgPass flips it.
     */
    boolean img_flag;
    BCL bcl;
    /**
     * Sent as the expin query value. It starts from usr_info index 5 and is replaced in onCreate
     * when the extras carry both msg and expin.
     */
    String expin;
    String r_id;
    int level_id;
    String pin_tag;
    ImageView imgPin;
    String header;

    public PinActivity() {
        this.img_flag = false;
        this.bcl = new BCL();
        this.expin = "";
        // Space-separated tag names, 16 in all. Their order fixes the layout of each row in
        // rate_info, so index 0 of the parsed list is always the exep text.
        this.header = "exep inactive mst_id pro_id type opt_id rate comm charge min_amount max_amount min_length max_length pin_req prefix sec_id";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pin);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.imgPass = (ImageButton) this.findViewById(R.id.imgPass);
        this.pin = (EditText) this.findViewById(R.id.txtPin);
        this.btnPin = (Button) this.findViewById(R.id.btnPin);
        this.lblMsg = (TextView) this.findViewById(R.id.lblMsg);
        this.chkRem = (CheckBox) this.findViewById(R.id.chkRem);
        this.txtFPin = (TextView) this.findViewById(R.id.txtFPin);
        this.imageView = (ImageView) this.findViewById(R.id.imgLogo);
        // The extras must carry usr_info, apps_info and prvlg; the unguarded get and trim calls
        // below throw if any is missing.
        this.bundle = this.getIntent().getExtras();
        this.setTitle(this.bundle.getStringArrayList("usr_info").get(19));
        // The field starts unfocusable; the touch listener below is what lets it take focus.
        this.pin.setFocusable(false);
        this.expin = this.bundle.getStringArrayList("usr_info").get(5);
        this.chkRem.setVisibility(View.GONE);
        this.txtFPin.setVisibility(View.GONE);
        // A non-empty usr_info index 69 switches the screen to OTP mode. That value is also sent
        // as the otp parameter and stops the saved PIN from being filled in.
        if (!this.bundle.getStringArrayList("usr_info").get(69).equals("")) {
            this.pin.setHint("OTP");
        }
        DrawableCompat.setTint((this.imgPin = (ImageView) this.findViewById(R.id.imgPin)).getDrawable(),
                ContextCompat.getColor(this, R.color.colorPrimaryDark));
        if (!this.bundle.getStringArrayList("apps_info").get(15).equals("--")) {
            final Bitmap bitmap = this.getIntent().getParcelableExtra("BitmapImage");
            this.imageView.setImageBitmap(bitmap);
        }
        if (!this.bundle.getString("prvlg").trim().equals("")) {
            try {
                final String prvlg = this.bundle.getString("prvlg").trim();
                // Privileges are split on single spaces; only indexes 2 and 3 are read here. With
                // "1 0 1" the forgot link is shown, then index 3 throws, and the outer catch
                // leaves the checkbox hidden.
                final String[] privileges = prvlg.split(" ");
                if (privileges[2].trim().equals("1")) {
                    this.txtFPin.setVisibility(View.VISIBLE);
                }
                if (privileges[3].trim().equals("1")) {
                    this.chkRem.setVisibility(View.VISIBLE);
                    final String fromFile = this.readFromFile(this);
                    if (!fromFile.trim().equals("")) {
                        try {
                            if (this.bundle.getStringArrayList("usr_info").get(69).equals("")) {
                                // The saved file holds "<pin> 1", as written on a successful
                                // login. If the flag token is missing, the PIN is still set before
                                // the index error is caught.
                                final String[] saved = fromFile.split(" ");
                                this.pin.setText(saved[0].trim());
                                if (saved[1].trim().equals("1")) {
                                    this.chkRem.setChecked(true);
                                }
                                else {
                                    this.chkRem.setChecked(false);
                                }
                            }
                            else {
                                // In OTP mode the remember option is hidden even when the
                                // privilege allows it, so a successful OTP login clears the saved
                                // file.
                                this.chkRem.setVisibility(View.GONE);
                            }
                        }
                        catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    this.chkRem.setChecked(false);
                }
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Both values must be present; a message alone neither shows nor changes expin.
            if (this.bundle.getString("msg") != null && this.bundle.getString("expin") != null) {
                this.lblMsg.setText(this.bundle.getString("msg"));
                this.lblMsg.setTextColor(Color.rgb(30, 100, 30));
                this.expin = this.bundle.getString("expin");
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        this.pin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                PinActivity.this.pin.setFocusableInTouchMode(true);
                // Returning false lets the normal touch handling run, so the field takes focus on
                // this same touch.
                return false;
            }
        });
        this.imgPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!PinActivity.this.img_flag) {
                    PinActivity.this.img_flag = true;
                    PinActivity.this.imgPass.setBackgroundResource(R.drawable.eye_off);
                    // img_flag true means plain digits; the else branch restores the masked number
                    // input.
                    PinActivity.this.pin.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                else {
                    PinActivity.this.img_flag = false;
                    PinActivity.this.imgPass.setBackgroundResource(R.drawable.eye_on);
                    PinActivity.this.pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
            }
        });
        this.txtFPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    final Intent intent = new Intent(PinActivity.this, Forgot.class);
                    // Adds taker and domain to the shared bundle itself, so Forgot receives these
                    // along with every key this screen was given.
                    PinActivity.this.bundle.putInt("taker", 1);
                    PinActivity.this.bundle.putString("domain", PinActivity.this.bundle.getStringArrayList("usr_info").get(2));
                    intent.putExtras(PinActivity.this.bundle);
                    PinActivity.this.startActivity(intent);
                    PinActivity.this.finish();
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        this.btnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The length check uses the trimmed text, but the untrimmed text is what goes into
                // the URL and the bundle.
                if (PinActivity.this.pin.getText().toString().trim().length() < 2) {
                    PinActivity.this.pin.setError("Enter your pin.");
                    return;
                }
                // Query parameters are appended raw to the base URL that bcl returns for usr_info
                // index 2.
                final String url = PinActivity.this.bcl.getUrl(PinActivity.this.bundle.getStringArrayList("usr_info").get(2)).concat("&index=-6").concat("&otp=").concat(PinActivity.this.bundle.getStringArrayList("usr_info").get(69).trim()).concat("&pin=").concat(PinActivity.this.pin.getText().toString()).concat("&expin=").concat(PinActivity.this.expin).concat("&res_id=").concat(PinActivity.this.bundle.getStringArrayList("usr_info").get(1)).concat("&rpt=" + PinActivity.this.bundle.getStringArrayList("usr_info").get(56).trim()).concat("&sts_id=" + PinActivity.this.bundle.getStringArrayList("apps_info").get(6).trim()).concat("&frm_nft=" + PinActivity.this.bundle.getStringArrayList("apps_info").get(4).trim()).concat("&eml_nft=" + PinActivity.this.bundle.getStringArrayList("apps_info").get(13).trim());
                final AsyncResponseUrl asyncResponseUrl = new AsyncResponseUrl() {
                    @Override
                    public void processFinish(final String output) {

                        try {
                            if (!output.trim().equals("")) {
                                ArrayList<String> arrayList = new ArrayList<>();
                                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                final InputSource is = new InputSource();
                                is.setCharacterStream(new StringReader(output));
                                final Document document = factory.newDocumentBuilder().parse(is);
                                final String[] tags = PinActivity.this.header.split("\\s");
                                int n = 0;
                                try {
                                    final NodeList allInfo = document.getElementsByTagName("all_info");
                                    // Each all_info element reruns the inner loop over every info
                                    // element in the whole document. With one all_info and two
                                    // info elements, the list gets 32 entries, and the second row
                                    // starts at index 16.
                                    for (int i = 0; i < allInfo.getLength(); ++i) {
                                        final NodeList infoList = document.getElementsByTagName("info");
                                        // n is reset for each all_info, so after the loops it
                                        // equals the number of info elements fully read. It stays
                                        // 0 when no all_info exists or the first info fails.
                                        n = 0;
                                        while (n < infoList.getLength()) {
                                            final Element element = (Element) infoList.item(n);
                                            for (int j = 0; j < tags.length; ++j) {
                                                // A tag missing from an info yields a null item and
                                                // the helper throws. The inner catch stops parsing,
                                                // and n keeps only the rows completed before the
                                                // failure.
                                                arrayList.add(getCharacterDataFromElement((Element) element.getElementsByTagName(tags[j].trim()).item(0)));
                                            }
                                            ++n;
                                        }
                                    }
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                }
                                // With no complete row, the raw reply text is shown as the error
                                // instead.
                                if (n > 0) {
                                    if (arrayList.get(0).equals("Success")) {
                                        try {
                                            // The PIN is remembered only when the box is both
                                            // checked and visible; otherwise the file is emptied
                                            // so the next launch fills in nothing.
                                            if (PinActivity.this.chkRem.isChecked() && PinActivity.this.chkRem.getVisibility() == View.VISIBLE) {
                                                PinActivity.this.writeToFile(PinActivity.this.pin.getText().toString().trim().concat(" 1"), PinActivity.this);
                                            } else {
                                                PinActivity.this.writeToFile("", PinActivity.this);
                                            }
                                            PinActivity.this.bundle.putString("pin", PinActivity.this.pin.getText().toString());
                                            PinActivity.this.bundle.putStringArrayList("rate_info", arrayList);
                                            PinActivity.this.bundle.putInt("tab_id", 0);
                                            final Intent intent = new Intent(PinActivity.this, BaseActivity.class);
                                            intent.putExtras(PinActivity.this.bundle);
                                            // Overwrites BitmapImage with an empty string, so
                                            // BaseActivity does not receive the logo bitmap this
                                            // screen was given.
                                            intent.putExtra("BitmapImage", "");
                                            PinActivity.this.startActivity(intent);
                                            PinActivity.this.finish();
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        PinActivity.this.lblMsg.setText(arrayList.get(0));
                                        PinActivity.this.lblMsg.setTextColor(Color.RED);
                                    }
                                } else {
                                    PinActivity.this.lblMsg.setText(output.trim());
                                    PinActivity.this.lblMsg.setTextColor(Color.RED);
                                }
                            }
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                new MyAsyncTaskUrl(asyncResponseUrl, PinActivity.this, url, PinActivity.this.header, 1).execute();
            }
        });
    }

    /**
     * MODE_PRIVATE replaces the whole file on each call, so writing "" erases any saved PIN.
     */
    private void writeToFile(String data, final Context context) {
        try {
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("pin_conf.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);

            outputStreamWriter.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the file's lines joined with no separator, or "" when the file is absent or
     * unreadable, because the open failure is caught.
     */
    private String readFromFile(final Context context) {
        String text = "";
        try {
            final InputStream input = context.openFileInput("pin_conf.txt");
            if (input != null) {
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                final StringBuilder sb = new StringBuilder();
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        final String contents = sb.toString();
                        input.close();
                        return contents;
                    }
                    sb.append(line);
                }
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Only the action-bar home item is handled here; all other items fall through to the
        // default handling.
        if (menuItem.getItemId() != android.R.id.home) {

            return super.onOptionsItemSelected(menuItem);
        }
        // Home goes to MainActivity and closes this screen instead of using the default up
        // navigation.
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
        return true;
    }

    /**
     * Returns the text of the element's first child only when that child is character data; an
     * empty element, or one whose first child is an element, gives "". A null element throws,
     * which the caller's catch handles.
     */
    public static String getCharacterDataFromElement(final Element element) {
        final Node firstChild = element.getFirstChild();
        if (firstChild instanceof CharacterData) {
            return ((CharacterData) firstChild).getData();
        }
        return "";
    }
}

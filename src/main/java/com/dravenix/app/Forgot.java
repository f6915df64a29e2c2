/*
 * Collects a username, a mobile number or email, and a new password or PIN, checks them locally,
 * and sends them to the server as a reset request. When the reply contains "success", it passes
 * the same extras bundle, now holding the entered values, to Otp for confirmation. onCreate reads
 * the launching intent's extras once into the bundle field, and every later step reads from it.
 * The "taker" key chooses password or PIN mode. The "apps_info" list supplies the contact mode at
 * index 5, the sts_id value at index 6 and the password and PIN rules at indexes 7 to 12. The
 * fields pass and len carry the chosen mode into the messages, the eye toggles and the length
 * checks.
 */
package com.dravenix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Forgot extends AppCompatActivity {

    Button btnSubmit;
    TextView lblTitel,lblMsg;
    EditText txtUName,txtMobile,txtCrtl1,txtCrtl2;
    ImageButton imgPass,imgCPass;

    BCL bcl=new BCL();
    Bundle bundle;

    /**
     * Word used in the error messages and in the mode test of the eye toggles. It becomes "Pin"
     * when taker is 1, and its lowercase form is sent to Otp as log_tag.
     */
    String pass="Password";
    /**
     * Minimum length for both new-credential fields in the first submit checks: 6 for a password,
     * 4 for a PIN.
     */
    Integer len=6;
    /**
     * Each flag records whether its field currently shows plain text, and each eye button flips
     * only its own flag on every click.
     */
    boolean pass_flag=false,cpass_flag=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgPass=(ImageButton)findViewById(R.id.imgPass);
        imgCPass=(ImageButton)findViewById(R.id.imgCPass);

        txtUName=(EditText)findViewById(R.id.txtUName);
        txtMobile=(EditText)findViewById(R.id.txtMobile);
        txtCrtl1=(EditText)findViewById(R.id.txtCrtl1);
        txtCrtl2=(EditText)findViewById(R.id.txtCrtl2);
        lblMsg=(TextView)findViewById(R.id.lblMsg);
        lblTitel=(TextView)findViewById(R.id.lblTitel);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);

        // Assumes the activity was started with extras. This bundle is later extended and
        // forwarded to Otp, so every key it holds travels on with it.
        bundle=getIntent().getExtras();

        lblTitel.setText("Forgot password.");

        // In PIN mode the length filter caps input at 4 characters and len is also 4, so the first
        // checks accept exactly four characters before check_pin_validation applies the server's
        // minimum.
        if(bundle.getInt("taker")==1){
            pass="Pin";
            len=4;
            txtCrtl1.setHint("New Pin");
            txtCrtl2.setHint("Confirm Pin");
            lblTitel.setText("Forgot Pin. ");
            txtCrtl1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            txtCrtl2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(4);
            txtCrtl1.setFilters(FilterArray);
            txtCrtl2.setFilters(FilterArray);
        }

        // When apps_info index 5 equals "2", the contact field switches to email; any other value
        // means mobile. The same test is repeated in the submit checks and again in Otp.
        if(bundle.getStringArrayList("apps_info").get(5).trim().equals("2")){
            txtMobile.setHint("Email");
            txtMobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
             InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(30); //Filter to 30 characters
            txtMobile.setFilters(FilterArray);
        }else {
            txtMobile.setHint("Mobile");
            txtMobile.setInputType(InputType.TYPE_CLASS_PHONE);
            InputFilter[] FilterArray = new InputFilter[1];
            // With a maximum of 11 here and a minimum of 11 on submit, a mobile number must be
            // exactly 11 characters, while an email must be 8 to 30.
            FilterArray[0] = new InputFilter.LengthFilter(11); //Filter to 11 characters
            txtMobile.setFilters(FilterArray);
        }

        imgPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click shows the text and the eye_off icon, using plain number input in
                // PIN mode and a visible password variation otherwise. The next click restores the
                // masked type.
                if(!pass_flag){
                    pass_flag=true;
                    imgPass.setBackgroundResource(R.drawable.eye_off);
                    if(!pass.equals("Pin"))
                        txtCrtl1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    else
                        txtCrtl1.setInputType(InputType.TYPE_CLASS_NUMBER);
                }else{
                    pass_flag=false;
                    imgPass.setBackgroundResource(R.drawable.eye_on);
                    if(!pass.equals("Pin"))
                        txtCrtl1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    else
                        txtCrtl1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
            }
        });

        imgCPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works the same way as the first eye button, but for the confirm field and with
                // its own flag.
                if(!cpass_flag){
                    cpass_flag=true;
                    imgCPass.setBackgroundResource(R.drawable.eye_off);
                    if(!pass.equals("Pin"))
                        txtCrtl2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    else
                        txtCrtl2.setInputType(InputType.TYPE_CLASS_NUMBER);
                }else{
                    cpass_flag=false;
                    imgCPass.setBackgroundResource(R.drawable.eye_on);
                    if(!pass.equals("Pin"))
                        txtCrtl2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    else
                        txtCrtl2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
            }
        });


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order and stop at the first failure, so each tap marks only
                // one field with an error.
                if(txtUName.getText().toString().trim().length()<4){
                    txtUName.setError("Enter valid username.");
                }else if(bundle.getStringArrayList("apps_info").get(5).trim().equals("2") && txtMobile.getText().toString().trim().length()<8){
                    txtMobile.setError("Enter valid Email.");
                }else if(!bundle.getStringArrayList("apps_info").get(5).trim().equals("2") && txtMobile.getText().toString().trim().length()<11){
                    txtMobile.setError("Enter valid mobile.");
                }else if(txtCrtl1.getText().toString().trim().length()<len){
                    txtCrtl1.setError("Enter valid ".concat(pass).concat("."));
                }else if(txtCrtl2.getText().toString().trim().length()<len){
                    txtCrtl2.setError("Enter valiod comfirm ".concat(pass).concat("."));
                }else if(!txtCrtl1.getText().toString().trim().equals(txtCrtl2.getText().toString().trim())){
                    txtCrtl1.setError("New ".concat(pass).concat(" and confirm ").concat(pass).concat(" does not match."));
                }else {

                    // When taker is 0, the server-supplied password rules apply; any other value
                    // applies the PIN rules. Either check sets its own error text, and a failure
                    // returns before any request is built.
                    if(bundle.getInt("taker")==0){
                        if(txtCrtl1.getText().toString().trim().equals("")){
                            txtCrtl1.setError("Enter valid password.");
                            return;
                        }else{
                            if(!check_password_validation(txtCrtl1.getText().toString().trim())){
                                return;
                            }
                        }
                    }else{
                        if(txtCrtl1.getText().toString().trim().equals("")){
                            txtCrtl1.setError("Enter valid pin.");
                            return;
                        }else{
                            if(!check_pin_validation(txtCrtl1.getText().toString().trim())){
                                return;
                            }
                        }
                    }

                    // User-typed values are URL-encoded so characters such as & or = cannot split
                    // the query. The sms_tag and sts_id values come from apps_info and are
                    // appended as they are.
                    String param="&sms_tag="+bundle.getStringArrayList("apps_info").get(5).trim()+"&username="+encodeParam(txtUName.getText().toString().trim())+"&passwrd="+encodeParam(txtCrtl1.getText().toString().trim())+"&mobile="+encodeParam(txtMobile.getText().toString().trim())+"&sts_id="+bundle.getStringArrayList("apps_info").get(6).trim();
                    String temp_url = bcl.getUrl(bundle.getString("domain"));
                    // The base URL from bcl gets the parameters appended, has newlines removed,
                    // and ends with the fixed index parameter.
                    temp_url = temp_url.concat(param).replace("\n", "").concat("&index=-14");

                    new MyAsyncTaskUrl(new AsyncResponseUrl() {
                        @Override
                        public void processFinish(String output) {
                            // Any reply containing "success" counts as accepted. Any other reply
                            // is shown in red in lblMsg, and the user stays on this screen.
                            if(output.trim().contains("success")){
                                try {
                                    Intent i = new Intent(Forgot.this, Otp.class);
                                    // An sn_tag of 0 tells Otp this is a reset, and log_tag
                                    // ("password" or "pin") tells it which screen to open
                                    // afterwards.
                                    bundle.putInt("sn_tag", 0);
                                    bundle.putString("log_tag", pass.toLowerCase());
                                    bundle.putString("username", txtUName.getText().toString().trim());
                                    bundle.putString("mobile", txtMobile.getText().toString().trim());
                                    bundle.putString("password", txtCrtl1.getText().toString().trim());
                                    i.putExtras(bundle);
                                    startActivity(i);
                                    finish();
                                }  catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                lblMsg.setText(output.trim());
                                lblMsg.setTextColor(Color.RED);
                            }
                        }
                    }, Forgot.this, temp_url, "", 2).execute();
                }
            }
        });

    }

    /**
     * Java always supports UTF-8, so the checked exception is wrapped and rethrown unchecked
     * instead of being handled.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads its rules from apps_info. Index 7 is the minimum length, and indexes 8 to 11 are flags
     * that, when 1, require an uppercase letter, a lowercase letter, a digit and a listed special
     * character. All required kinds are gathered into one message first, so any failing rule shows
     * the whole list. For example, with flags 1,0,1,0 and a password without a digit, the message
     * names both the uppercase and number kinds. A non-numeric entry makes Integer.valueOf throw.
     */
    private boolean check_password_validation(String pass) {

        if(pass.length()<Integer.valueOf(bundle.getStringArrayList("apps_info").get(7))){
            txtCrtl1.setError("New Password contains minimum length "+bundle.getStringArrayList("apps_info").get(7));
            return false;
        }

        String upper="",lower="",number="",special="";

        if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(8))==1){
            upper="Upercase ";
        }
         if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(9))==1){
            lower="Lowercase ";
        }
         if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(10))==1){
            number="Number ";
        }
         if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(11))==1){
            special="Special ";
        }

        if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(8))==1){
            if(!pass.matches(".*[A-Z].*")){
                txtCrtl1.setError("Password  contain minimum length "+upper+lower+number+special+"charecter.");
                return false;
            }
        }
        if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(9))==1){
            if(!pass.matches(".*[a-z].*")){
                txtCrtl1.setError("Password  contain minimum length "+upper+lower+number+special+"charecter.");
                return false;
            }
        }
        if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(10))==1){
            if(!pass.matches(".*[0-9].*")){
                txtCrtl1.setError("Password  contain minimum length "+upper+lower+number+special+"charecter.");
                return false;
            }
        }
        if(Integer.valueOf(bundle.getStringArrayList("apps_info").get(11))==1){
            // Only the characters in this class count as special: the hyphen sits last so it is
            // literal, and the square brackets are escaped.
            if(!pass.matches(".*[!@#$%&*()_+=|<>?{}\\[\\]~-].*")){
                txtCrtl1.setError("Password  contain minimum length "+upper+lower+number+special+"charecter.");
                return false;
            }
        }

        return  true;
    }

    /**
     * Checks the minimum length from apps_info index 12, then requires the field to parse as an
     * Integer, which rejects non-digit text. It parses the field's trimmed text, which is the same
     * value passed in as pass.
     */
    private boolean check_pin_validation(String pass) {

        if(pass.length()<Integer.valueOf(bundle.getStringArrayList("apps_info").get(12))){
            txtCrtl1.setError("Pin contains only number minimum length "+bundle.getStringArrayList("apps_info").get(12));
            return false;
        }

        try {
            Integer.valueOf(txtCrtl1.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            txtCrtl1.setError("Pin contains only number minimum length "+bundle.getStringArrayList("apps_info").get(12));
            return  false;
        }

        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // The Up arrow opens MainActivity with a new intent and closes this screen, instead of
            // using the default back navigation.
            Intent i=new Intent(Forgot.this, MainActivity.class);
            startActivity(i);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

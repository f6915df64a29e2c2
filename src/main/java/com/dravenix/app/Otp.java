/*
 * Takes the one-time code sent after a password or PIN reset or an account sign-up, and submits it
 * to the server together with values from the extras bundle. The bundle read in onCreate decides
 * everything. An "sn_tag" of 0 means a reset driven by "log_tag"; any other value means a sign-up
 * that also sends "pin" and "temp_id". apps_info index 5 chooses the email or mobile wording. When
 * the reply contains "success", the bundle gets a "msg" for the next screen and is forwarded to
 * MainActivity or PinActivity.
 */
package com.dravenix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Otp extends AppCompatActivity {

    Button btnSubmit;
    TextView lblMsg,lblTitel;
    EditText txtOtp;

    BCL bcl=new BCL();
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lblMsg=(TextView)findViewById(R.id.lblMsg);
        txtOtp=(EditText)findViewById(R.id.txtOtp);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);
        lblTitel=(TextView)findViewById(R.id.lblTitel);

        bundle=getIntent().getExtras();

        if(bundle.getStringArrayList("apps_info").get(5).trim().equals("2")){
            lblTitel.setText("Enter your email OTP within 5 minutes.");
        }else{
            lblTitel.setText("Enter your mobile OTP within 5 minutes.");
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Codes shorter than six characters are refused locally; codes of six or more are
                // sent as typed.
                if(txtOtp.getText().toString().trim().length() <6){
                    txtOtp.setError("Enter valid OTP.");
                }else {
                    String temp_url = bcl.getUrl(bundle.getString("domain"));
                    // Username, mobile and password are Base64-encoded and then URL-encoded,
                    // because Base64 output can contain +, / and =. For example, "a?" becomes
                    // "YT8=" and then "YT8%3D".
                    String parm="&sms_tag="+bundle.getStringArrayList("apps_info").get(5).trim()+"&otp=".concat(encodeParam(txtOtp.getText().toString().trim()))+"&username="+encodeParam(Base64.encodeToString(bundle.getString("username").trim().getBytes(), Base64.NO_WRAP))+"&mobile="+encodeParam(Base64.encodeToString(bundle.getString("mobile").trim().getBytes(), Base64.NO_WRAP)) +"&password="+encodeParam(Base64.encodeToString(bundle.getString("password").trim().getBytes(), Base64.NO_WRAP));
                    // A reset sends log_tag and ends with index -11. A sign-up adds the encoded
                    // pin and temp_id and ends with index -12.
                    if(bundle.getInt("sn_tag") == 0){
                        temp_url = temp_url.concat(parm+"&log_tag=".concat(bundle.getString("log_tag").trim())).replace("\n", "").concat("&index=-11");
                    }else{
                        temp_url = temp_url.concat(parm+"&pin="+encodeParam(Base64.encodeToString(bundle.getString("pin").trim().getBytes(), Base64.NO_WRAP))+"&temp_id=".concat(bundle.getString("temp_id").trim())).replace("\n", "").concat("&index=-12");
                    }

                    new MyAsyncTaskUrl(new AsyncResponseUrl() {
                        @Override
                        public void processFinish(String output) {
                            if(output.trim().contains("success")){
                                try {
                                    Intent i=null;
                                    if(bundle.getInt("sn_tag") == 0){
                                        if(!bundle.getString("log_tag").trim().equals("pin")){
                                            i = new Intent(Otp.this, MainActivity.class);
                                            bundle.putString("msg", "Password Reset Success.");
                                        }else{
                                            i = new Intent(Otp.this, PinActivity.class);
                                            bundle.putString("msg", "Pin Reset Success.");
                                            // For a PIN reset, the success reply is split on
                                            // spaces and its second word is kept as expin. A reply
                                            // without a second word throws here, is caught below,
                                            // and leaves the user on this screen.
                                            String[] reply = output.split(" ");
                                            bundle.putString("expin", reply[1].trim());
                                        }
                                    }else{
                                        i = new Intent(Otp.this, MainActivity.class);
                                        bundle.putString("msg", "User account created successfully.");
                                    }
                                    i.putExtras(bundle);
                                    startActivity(i);
                                    finish();
                                }  catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // Any reply without "success" is shown in red, and the user can
                                // enter the code again.
                                lblMsg.setText(output.trim());
                                lblMsg.setTextColor(Color.RED);
                            }
                        }
                    }, Otp.this, temp_url, "", 2).execute();

                }
            }
        });

    }

    /**
     * Same helper as in Forgot: UTF-8 always exists, so the checked exception is rethrown
     * unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // The Up arrow returns to MainActivity and closes this screen, dropping the pending
            // code entry.
            Intent i=new Intent(Otp.this, MainActivity.class);
            startActivity(i);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Login screen: it checks the username length, sends the username and password to the domain's
 * server through MyAsyncTaskUrl, and opens PinActivity with the rest of the answer when the first
 * line is "success". Any other answer is shown in red. The domain comes from a string resource
 * unless the starting intent carries a "domain" extra, and an extra "msg" is shown in green. The
 * domain and the apps_info array go on to whichever screen opens next, forgot or PIN.
 */
package com.dravenix.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    EditText txtUName,txtPass;
    Button btnLogin;
    TextView lblMsg,txtFPass;

    BCL bcl=new BCL();
    String domain;
    ArrayList<String> apps_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtUName=(EditText)findViewById(R.id.txtUName);
        txtPass=(EditText)findViewById(R.id.txtPass);
        btnLogin=(Button)findViewById(R.id.btnLogin);
        lblMsg=(TextView)findViewById(R.id.lblMsg);
        txtFPass=(TextView)findViewById(R.id.txtFPass);

        // Copied into an ArrayList because putStringArrayListExtra takes only an ArrayList; it is
        // passed on unchanged to both next screens.
        apps_info=new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.apps_info)));
        domain=getString(R.string.domain);
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            // Otp hands back the bundle it was given, with the domain it talked to
            if(bundle.getString("domain")!=null){
                domain=bundle.getString("domain");
            }
            if(bundle.getString("msg")!=null){
                lblMsg.setText(bundle.getString("msg"));
                lblMsg.setTextColor(Color.rgb(30, 100, 30));
            }
        }

        txtFPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(MainActivity.this, Forgot.class);
                i.putExtra("taker", 0);
                i.putExtra("domain", domain);
                i.putStringArrayListExtra("apps_info", apps_info);
                startActivity(i);
                // finish() drops this screen from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fewer than 4 characters after trimming, such as "abc", stops here and sends no
                // request.
                if(txtUName.getText().toString().trim().length()<4){
                    txtUName.setError("Enter valid username.");
                    return;
                }
                // Uri.encode keeps characters such as & or + in a name or password from splitting
                // or changing the query.
                String temp_url=bcl.getUrl(domain).concat("&username="+Uri.encode(txtUName.getText().toString().trim())+"&passwrd="+Uri.encode(txtPass.getText().toString().trim())+"&index=-1");

                new MyAsyncTaskUrl(new AsyncResponseUrl() {
                    @Override
                    public void processFinish(String output) {
                        // "success", prvlg, then the 70 usr_info values, one a line
                        String[] lines=output.split("\n", -1);
                        // The -1 limit keeps trailing empty lines, so empty last usr_info values
                        // still count toward the 72 lines that subList(2, 72) needs; a failed
                        // request gives "", which is not "success" and so blanks the message.
                        if(lines[0].trim().equals("success")){
                            Intent i=new Intent(MainActivity.this, PinActivity.class);
                            i.putExtra("prvlg", lines[1]);
                            i.putStringArrayListExtra("usr_info", new ArrayList<>(Arrays.asList(lines).subList(2, 72)));
                            i.putStringArrayListExtra("apps_info", apps_info);
                            startActivity(i);
                            finish();
                        }else{
                            lblMsg.setText(output.trim());
                            lblMsg.setTextColor(Color.RED);
                        }
                    }
                }, MainActivity.this, temp_url, "", 2).execute();
            }
        });
    }
}

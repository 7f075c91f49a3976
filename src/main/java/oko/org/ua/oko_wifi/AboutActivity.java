package oko.org.ua.oko_wifi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous click listeners can start intents; it is set in
     * onCreate before any listener exists.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mContext=this;
        TextView tv;
        tv = findViewById(R.id.textView_version);
        // Each view is null-checked, so a layout without one of these ids skips that entry instead
        // of failing.
        if (tv != null) tv.setText(getString(R.string.ver_)+"\n"+getString(R.string.version));
        tv = findViewById(R.id.textView_manuf_);
        if (tv != null) {
            tv.setText(getString(R.string.manuf_) + "\n" + getString(R.string.manuf));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent_go = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.manuf)));
                        mContext.startActivity(intent_go);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        tv = findViewById(R.id.textView_send_letter_);
        if (tv != null) {
            tv.setText(getString(R.string.send_letter_) + "\n" + getString(R.string.send_letter));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent_go = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getString(R.string.send_letter)));
                        mContext.startActivity(intent_go);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        tv = findViewById(R.id.textView_facebook);
        if (tv != null) {
            tv.setText(getString(R.string.facebook_) + "\n" + getString(R.string.facebook));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent_go = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.facebook)));
                        mContext.startActivity(intent_go);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}

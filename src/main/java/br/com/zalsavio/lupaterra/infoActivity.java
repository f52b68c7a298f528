/*
 * Settings and info screen: a switch mirrors the boolean "showFPS" in the private "CONFIG"
 * preferences file and writes back each toggle, while two views share one click listener that
 * opens a fixed web page in whatever app handles it.
 */
package br.com.zalsavio.lupaterra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class infoActivity extends AppCompatActivity {


    SharedPreferences mSavedPreferences;
    Switch   showFPS;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Opened through the application context under the name "CONFIG", so any code reading that
        // file sees this flag.
        mSavedPreferences = getApplicationContext().getSharedPreferences("CONFIG", MODE_PRIVATE);


        showFPS = findViewById(R.id.framerate);
        // The switch starts unchecked when the key has never been saved.
        showFPS.setChecked(mSavedPreferences.getBoolean("showFPS", false));
        showFPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply commits to memory at once and writes to disk asynchronously, returning no
                // success flag.
                mSavedPreferences.edit().putBoolean("showFPS", isChecked).apply();
            }
        });



        // Both views share one listener that ignores which view was clicked, so each opens the
        // same page.
        findViewById(R.id.lupaFoto).setOnClickListener(mClickListener);
        findViewById(R.id.comprar).setOnClickListener(mClickListener);

    }



    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/product.html"));
            // startActivity throws ActivityNotFoundException if no installed app can handle the
            // view intent.
            startActivity(browserIntent);
        }
    };
}

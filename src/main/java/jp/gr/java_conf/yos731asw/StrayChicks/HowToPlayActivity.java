/*
 * Shows the how-to-play screen without a title bar, stretched to fill the window, and closes it
 * when the close button is tapped.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

/**
 * ゲーム説明ウィンドウ
 */
public class HowToPlayActivity extends Activity{
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// Must come before setContentView, because Android rejects window features requested after
    	// content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.how_to_play);
    	getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			finish();
    		}
    	});
    }
}

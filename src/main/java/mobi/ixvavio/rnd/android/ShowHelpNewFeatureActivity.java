/*
 * Collects a new-feature suggestion. The send button takes the text field's content and, if it is
 * not empty, runs a background task that posts it to the API service. The task is also registered
 * with the session manager so cancelTasks can stop it. A success reply shows a confirmation toast
 * and opens the help menu. An error reply shows an error dialog and leaves the text in place for
 * another try.
 */
package mobi.ixvavio.rnd.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.DialogUtility;

public class ShowHelpNewFeatureActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.layout_help_new_feature);
        SpannableString title = setActionBarTitle(R.string.titleActivityShowHelpNewFeature );
        setTitle(title);

        TextView titleText = (TextView) findViewById(R.id.id_new_feature_title);
        // Initial focus goes to the title view instead of the text field.
        titleText.requestFocus();
        
        FontButton sendButton = (FontButton)findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                EditText newFeatureText = (EditText)findViewById(R.id.edit_new_feature);
                String message = newFeatureText.getText().toString();
                // Only a null or zero-length message is refused with a toast. Text made only of
                // whitespace still passes.
                if(!TextUtils.isEmpty(message)){
                    NewFeatureTask newFeatureTask = new NewFeatureTask(mContext, message);
                    newFeatureTask.execute();  
                    SessionManager.getInstance().addAsyncTask(newFeatureTask);
                }else{
                	Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                }  
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu item, including the home arrow, closes the screen.
        finish();
        return true;
    }

    @Override
    protected void cancelTasks()
    {
        SessionManager.getInstance().cancelAllTasks();
    }



    private class NewFeatureTask extends AsyncTaskBase<BaseApiResponse>{
    	
    	private String message;
    	
    	
		public NewFeatureTask(
									Context context,
									String message
                             )
		{
			super(context);
			this.message = message;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected BaseApiResponse callApiMethod()
		{
			return apiCallService.helpNewFeature(message);
        }
		
		@Override
		protected void callPostExecute(BaseApiResponse result){	
        	
            if(result.getError()!=null){
            	DialogUtility.showErrorDialog(result.getError(), mContext);
            }else{
            	// Unlike the error report screen, this screen shows the toast without an
            	// isFinishing check.
            	Toast.makeText(mContext, R.string.toast_feedback_sent, Toast.LENGTH_SHORT).show();
                // A new ShowHelpActivity goes on top. This screen is not finished and remains in
                // the back stack.
                Intent intent = new Intent(mContext, ShowHelpActivity.class);	                	
                startActivity(intent);
            }
        }
    	
    }
}

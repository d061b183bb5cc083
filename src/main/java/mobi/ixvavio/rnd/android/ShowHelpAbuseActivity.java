/*
 * Lets the user report abuse. The send button reads a required message and an optional list of
 * words. If the message is not empty, it starts a background task that posts both to the API
 * service and registers the task with the session manager. On a success reply the screen shows a
 * confirmation toast and closes. On an error reply it shows an error dialog and stays open, so the
 * text can be sent again.
 */
package mobi.ixvavio.rnd.android;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.DialogUtility;

public class ShowHelpAbuseActivity extends BaseActivity
{


    protected String   activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.layout_help_report_abuse);
        SpannableString title = setActionBarTitle(R.string.titleActivityShowHelpAbuse );
        setTitle(title);

        FontButton sendButton = (FontButton)findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                EditText reportAbuseText = (EditText)findViewById(R.id.edit_abuse_messasge);
                EditText badWordsText = (EditText)findViewById(R.id.edit_bad_words);
                String message = reportAbuseText.getText().toString();
                String badWords = badWordsText.getText().toString();
                // TextUtils.isEmpty treats only null or zero-length text as empty, so a message of
                // spaces alone is still sent. The words field is sent even when blank.
                if(!TextUtils.isEmpty(message)){
                    ReportAbuseTask reportAbuseTask = new ReportAbuseTask(mContext, message,badWords);
                    reportAbuseTask.execute();  
                    SessionManager.getInstance().addAsyncTask(reportAbuseTask);
                }else{
                	Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                }  
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, including the home arrow, just closes the screen.
        finish();
        return true;
    }

    @Override
    protected void cancelTasks()
    {
        // Asks the session manager to cancel all its registered tasks, which include any report
        // task added by the send button.
        SessionManager.getInstance().cancelAllTasks();
    }



    private class ReportAbuseTask extends AsyncTaskBase<BaseApiResponse>{
    	
    	private String message;
    	private String badWords;
    	
    	
		public ReportAbuseTask(
									Context context,
									String message,
									String badWords
                              )
		{
			super(context);
			this.message = message;
			this.badWords = badWords;
			
		}
		
		@Override
		protected BaseApiResponse callApiMethod()
		{
			return apiCallService.helpReportAbuse(message,badWords);
        }
		
		@Override
		protected void callPostExecute(BaseApiResponse result){	
        	
            if(result.getError()!=null){
            	DialogUtility.showErrorDialog(result.getError(), mContext);
            }else if(!isFinishing()){
                Toast.makeText(mContext, R.string.toast_feedback_sent, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    	
    }
}

/*
 * The send button reads the text field and, for a message that is not empty, runs ReportOtherTask,
 * which posts the message to the API service in the background. The task is also registered with
 * the session manager so cancelTasks can stop it. On success a confirmation toast appears and the
 * help menu opens on top of this screen. On an error reply an error dialog appears and the screen
 * stays as it is.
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
import android.widget.Toast;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.DialogUtility;

/**
 * Screen for any other feedback. It sends a single free-text message.
 */
public class ShowHelpOtherActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.layout_help_report_other);
        SpannableString title = setActionBarTitle(R.string.titleActivityShowHelpOther );
        setTitle(title);

        FontButton sendButton = (FontButton)findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                EditText otherText = (EditText)findViewById(R.id.edit_other_messasge);
                String message = otherText.getText().toString();
                // An empty field shows a toast, unless the activity is finishing, and nothing is
                // sent.
                if(!TextUtils.isEmpty(message)){
                    ReportOtherTask reportOtherTask = new ReportOtherTask(mContext, message);
                    reportOtherTask.execute();  
                    SessionManager.getInstance().addAsyncTask(reportOtherTask);
                }else{
                	if(!isFinishing()){
                		Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                	}
                	
                }    
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, the home arrow included, closes the screen.
        finish();
        return true;
    }

    @Override
    protected void cancelTasks()
    {
        // Asks the session manager to cancel its registered tasks, including a pending report from
        // this screen.
        SessionManager.getInstance().cancelAllTasks();
    }



    private class ReportOtherTask extends AsyncTaskBase<BaseApiResponse>{
    	
    	private String message;
    	
    	
		public ReportOtherTask(
									Context context,
									String message
                             )
		{
			super(context);
			this.message = message;
			
		}
		
		@Override
		protected BaseApiResponse callApiMethod()
		{
			// Sends only the message, since this screen has no category or extra field.
			return apiCallService.helpReportOther(message);
        }
		
		@Override
		protected void callPostExecute(BaseApiResponse result){	
        	
            // The error field decides the branch: any non-null error goes to the dialog, and
            // otherwise the send counts as done.
            if(result.getError()!=null){
            	DialogUtility.showErrorDialog(result.getError(), mContext);
            }else{
            	Toast.makeText(mContext, R.string.toast_feedback_sent, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(mContext, ShowHelpActivity.class);
                startActivity(intent);
            }
        }
    	
    }
}

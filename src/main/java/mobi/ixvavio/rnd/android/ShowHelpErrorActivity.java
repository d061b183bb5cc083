/*
 * Lets the user report an error in a chosen part of the app. A spinner filled from the activity
 * array keeps the selected label in the activity field. The send button starts a background task
 * that posts the typed message with that label, and registers the task with the session manager.
 * On success it shows a confirmation unless the activity is finishing, then opens the help menu.
 * On an error reply it shows an error dialog and stays put.
 */
package mobi.ixvavio.rnd.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.DialogUtility;

public class ShowHelpErrorActivity extends BaseActivity
{ 

	
    /**
     * Label last picked in the spinner. It stays null until the spinner reports a selection, and
     * it is read when send is pressed.
     */
    protected String   activity;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.layout_help_report_error);
        SpannableString title = setActionBarTitle(R.string.titleActivityShowHelpError );
        setTitle(title);
      
        
	    // Spinner Drop down elements
        Spinner activitySpinner = (Spinner) findViewById(R.id.spinner_activity);
      	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
			       this, R.array.activity_array, android.R.layout.simple_spinner_item);
      	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      	activitySpinner.setAdapter(adapter);
      	activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The index comes from the spinner's current selection and is looked up in the
				// same array that filled the adapter, so the stored label matches the visible one.
				// For example, selecting the third entry stores element 2.
				int index = parent.getSelectedItemPosition();
				String[] resource_activity = getResources().getStringArray(R.array.activity_array);
				activity = resource_activity[index].toString();	
                
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}           
      		
        });
      	
        
     
        FontButton sendButton = (FontButton)findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                EditText reportErrorText = (EditText)findViewById(R.id.edit_error);
                String message = reportErrorText.getText().toString();
                if(!TextUtils.isEmpty(message)){
                    // The task copies the current label, so changing the spinner after sending
                    // does not alter the pending report.
                    ReportErrorTask reportErrorTask = new ReportErrorTask(mContext, message,activity);
                    reportErrorTask.execute();  
                    SessionManager.getInstance().addAsyncTask(reportErrorTask);
                }else{
                	Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                }
               
            }
        });
	}
	
	
	 @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
         finish();
         return true;
     }
	 
	 @Override
	    protected void cancelTasks(){
	    	// Asks the session manager to cancel its registered tasks, which include any report
	    	// task this screen queued.
	    	SessionManager.getInstance().cancelAllTasks();
	    }
	 
	 private class ReportErrorTask extends AsyncTaskBase<BaseApiResponse>{
	    	
	    	private String message;
	    	private String activity;
	    	
	    	
			public ReportErrorTask(
										Context context,
										String message,
										String selectedActivity
	                              )
			{
				super(context);
				this.message = message;
				this.activity = selectedActivity;
				
			}
			
			@Override
			protected BaseApiResponse callApiMethod()
			{
				return apiCallService.helpReportError(message,activity);
	        }
			
			@Override
			protected void callPostExecute(BaseApiResponse result){	
	        	
	            if(result.getError()!=null){
	            	DialogUtility.showErrorDialog(result.getError(), mContext);
	            }else{
	            	// Only the toast depends on isFinishing. The help menu is started either way.
	            	if(!isFinishing()){
	                	Toast.makeText(mContext, R.string.toast_feedback_sent, Toast.LENGTH_SHORT).show();
	                }
	            	 // Starts a new ShowHelpActivity instead of finishing, so this screen stays
	            	 // below it in the back stack.
	            	 Intent intent = new Intent(mContext, ShowHelpActivity.class);	                	
		                startActivity(intent);
	            }
	        }
	    	
	    }
		
		
}

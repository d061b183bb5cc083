/*
 * Renders one conversation's messages as list rows. Each message becomes one of these: a
 * right-aligned text bubble for the local user, a left-aligned bubble with the partner's mini
 * profile picture, an image taken from the text, a gift image with its caption, or a tappable
 * picture attachment. getView inflates or recycles a row, caches its views in a ViewHolder and
 * calls populateView. populateView resets the reused views, then picks a layout from the sender,
 * the attachment URL and the image source that Utility.getSrc extracts from the text. Images load
 * into the row's image views through the shared BitmapManager.INSTANCE, and getView fills the
 * status line only after populateView has returned.
 */
package mobi.ixvavio.rnd.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

/**
 * Helper class to draw this items GUI component in the buddy list
 */
public class BuddyMessagesAdapter extends ArrayAdapter<MessageCarouselItem> {
    /**
     * The same list handed to the superclass; getView and populateView read it directly by the row
     * position.
     */
    private List<MessageCarouselItem> messages;
    private Context context;
    /**
     * Partner picture URL; setTheirProfilePic appends crop and size parameters to it, and a blank
     * value selects the placeholder picture.
     */
    private String senderProfileUrl;
    /**
     * When non-null, setTheirProfilePic shows this bitmap instead of loading the URL.
     */
    private Bitmap miniProfile;

	public BuddyMessagesAdapter(Context context, int textViewResourceId, List<MessageCarouselItem> objects, String senderProfileUrl) {
		super(context, textViewResourceId, objects);
        this.messages = objects;
        this.context = context;
        this.senderProfileUrl = senderProfileUrl;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout_* attributes on the layout's root element are not
            // applied.
            rowView = inflater.inflate(R.layout.view_buddy_list, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.messageHolder = (RelativeLayout) rowView.findViewById(R.id.messageHolder);
            viewHolder.imageHolder = (FrameLayout) rowView.findViewById(R.id.imageHolder);
            viewHolder.miniProfilePic = (ImageView) rowView.findViewById(R.id.miniProfilePic);
            viewHolder.message = (TextView) rowView.findViewById(R.id.messageText);
            viewHolder.messageStatus = (TextView) rowView.findViewById(R.id.messageStatus);
            viewHolder.htmlImage = (ImageView) rowView.findViewById(R.id.imageViewId);
            viewHolder.htmlImageLayout = (FrameLayout) rowView.findViewById(R.id.htmlImageLayout);

            // The holder is stored as the row's tag, so a recycled convertView skips the
            // findViewById lookups above.
            rowView.setTag(viewHolder);
        }

        // fill data
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        // Status text is applied after layout, and a non-null status replaces the sent text when
        // both are present. With neither, the row shows no status.
        populateView(holder, position);
        holder.messageStatus.setText("");
        if (messages.get(position).getMessageSent() != null) {
        	holder.messageStatus.setText(messages.get(position).getMessageSent());
        }
        if (messages.get(position).getMessageStatus() != null) {
        	holder.messageStatus.setText(messages.get(position).getMessageStatus());
        }
        
        return rowView;
    }
    
    private void populateView(ViewHolder holder, int position) {
    	String messageText = messages.get(position).getMessageText();
    	String imageUrl = Utility.getSrc(messageText);
    	// A recycled row starts as a new one: the branches below hide what they do not show, and
    	// only an attachment's image opens on a tap.
    	holder.message.setVisibility(View.VISIBLE);
    	holder.miniProfilePic.setVisibility(View.VISIBLE);
    	holder.htmlImage.setOnClickListener(null);
    	
        // Only the exact sender "you" takes the right-hand branch; any other value, null included,
        // is drawn as the partner's message with their picture.
        if ("you".equals(messages.get(position).getSender())) {
        	// this is your message
    		if (hasText(position) && !hasPicAttachment(position)) {
    			if (!StringUtility.isEmptyOrWhitespace(imageUrl)) {
    				setTheirPimpedMessage(holder, imageUrl);
    			} else  {
    				setYourTextMessage(holder, position);
    			}
    		} else {
    			addPicAttachment(holder, messages.get(position).getAttachmentUrl(), messageText);
    		}
    	
        } else {
        	// this is their message
        	// check for pic attachment
        	
        	if (!StringUtility.isEmptyOrWhitespace(messages.get(position).getAttachmentUrl())) {
        		addPicAttachment(holder, messages.get(position).getAttachmentUrl(), null);
        	} else {
        		if (!StringUtility.isEmptyOrWhitespace(imageUrl)) {
            		holder.message.setBackgroundResource(R.drawable.chatmesgtheirs);
        			// A "gift.php" anywhere in the text marks a gift, whose caption
        			// setTheirGiftMessage draws from the text with Utility.getMsg.
        			if (messageText.contains("gift.php")) {
        				setTheirGiftMessage(holder, messageText, imageUrl);
        			} else {
        				setTheirPimpedMessage(holder, imageUrl);
        			}
            	// this should be a text message
        		} else {
            		holder.message.setBackgroundResource(R.drawable.chatmesgtheirs);
        			setTheirTextMessage(holder, position);
        		}
        	}
        	
        	// Runs after every partner branch, so partner rows always size and fill the 30-dip
        	// mini picture.
        	setTheirProfilePic(holder);
        }
        
        // Runs last, so it replaces the padding each helper set: every row ends with 15, 5, 10 and
        // 10 dips for left, top, right and bottom.
        holder.message.setPadding(GraphicUtility.getDips(15, context), GraphicUtility.getDips(5, context), GraphicUtility.getDips(10, context), GraphicUtility.getDips(10, context));
    }
    
    private boolean hasText(int position) {
		return !StringUtility.isEmptyOrWhitespace(messages.get(position).getMessageText());
	}
    
    private boolean hasPicAttachment(int position) {
		return !StringUtility.isEmptyOrWhitespace(messages.get(position).getAttachmentUrl());
	}
	
	private void setTheirProfilePic(ViewHolder holder) {
		
		// A fixed 30 by 30 dip box, applied at the end whichever source the picture comes from.
		RelativeLayout.LayoutParams picParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(30,
				context), GraphicUtility.getDips(30,
				context));
	
		if (miniProfile == null) {
			if (!StringUtility.isEmptyOrWhitespace(senderProfileUrl)) {
				// The parameters are joined with '&' and no '?' is added; for example, if getDips
				// returns 60 the URL gains "&rmode=crop&w=60&h=60".
				String url = senderProfileUrl + "&rmode=crop" + "&w="
				+ String.valueOf(GraphicUtility.getDips(30,
						context))
				+ "&h="
				+ String.valueOf(GraphicUtility.getDips(30,
						context));
				setProfilePic(url, holder.miniProfilePic, holder.htmlImageLayout);
			} else {
				holder.miniProfilePic.setImageResource(R.drawable.profilepic);
			}
		} else {
			holder.miniProfilePic.setImageBitmap(miniProfile);
		}

		holder.miniProfilePic.setLayoutParams(picParams);
	}
	
	private void setTheirTextMessage(ViewHolder holder, int position) {
		// A text bubble hides the image view that an earlier use of this row may have left
		// visible.
		holder.htmlImage.setVisibility(View.GONE);

		RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(200,
				context), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The 40-dip left margin clears the 30-dip picture; the status line below the text is
		// indented 5 dips further, at 45.
		msgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		msgParams.setMargins(GraphicUtility.getDips(40, context), 0, 0, 0);
		holder.message.setLayoutParams(msgParams);
		
		holder.message.setPadding(GraphicUtility.getDips(15, context), GraphicUtility.getDips(5, context), GraphicUtility.getDips(5, context), GraphicUtility.getDips(5, context));
		
		RelativeLayout.LayoutParams msgStatusParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(200,
				context), RelativeLayout.LayoutParams.WRAP_CONTENT);
		msgStatusParams.setMargins(GraphicUtility.getDips(45, context), 0, 0, 0);
		msgStatusParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		msgStatusParams.addRule(RelativeLayout.BELOW, R.id.messageText);
		holder.messageStatus.setLayoutParams(msgStatusParams);
		
		
		holder.message.setText(messages.get(position).getMessageText());
	}
	
	private void setTheirPimpedMessage(ViewHolder holder, String imageUrl) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(GraphicUtility.getDips(250,
				context), GraphicUtility.getDips(100,
						context));

		layoutParams.setMargins(GraphicUtility.getDips(40, context), 0, 0, 0);
		// A 250 by 100 dip box indented 40 dips; the message view is hidden, so the row shows the
		// image alone.
		holder.htmlImage.setLayoutParams(layoutParams);
		holder.htmlImage.setVisibility(View.VISIBLE);
		BitmapManager.INSTANCE.loadBitmap(imageUrl, holder.htmlImage, holder.htmlImageLayout, R.id.htmlLoading);

		RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(200,
				context), RelativeLayout.LayoutParams.WRAP_CONTENT);

		holder.message.setVisibility(View.GONE);
	}
	
	private void setTheirGiftMessage(ViewHolder holder, String messageText, String imageUrl) {
		RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(150,
				context), RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(GraphicUtility.getDips(110,
				context),
				GraphicUtility.getDips(81,
				context));
		
		// The 110 by 81 dip gift image has no margin of its own; only the caption view is indented
		// by 40 dips.
		holder.htmlImage.setLayoutParams(layoutParams);
		holder.htmlImage.setVisibility(View.VISIBLE);
		BitmapManager.INSTANCE.loadBitmap(imageUrl, holder.htmlImage, holder.htmlImageLayout, R.id.htmlLoading);

		String giftMessage = Utility.getMsg(messageText);
		
		// With no caption text the message view is hidden, and the row shows the gift image alone.
		if (!StringUtility.isEmptyOrWhitespace(giftMessage)) {
			msgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			msgParams.setMargins(GraphicUtility.getDips(40, context), 0, 0, 0);
			holder.message.setLayoutParams(msgParams);
			holder.message.setPadding(GraphicUtility.getDips(15, context), GraphicUtility.getDips(5, context), GraphicUtility.getDips(5, context), GraphicUtility.getDips(5, context));

			holder.message.setText(giftMessage);			
		} else {
			holder.message.setVisibility(View.GONE);
		}
	}
	
	private void setYourTextMessage(ViewHolder holder, int position) {
		holder.message.setVisibility(View.VISIBLE);
		holder.message.setBackgroundResource(R.drawable.chatmesgyours);
		
		RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(200,
				context), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Own messages are right aligned with no margin, and the status line is right aligned
		// below the text.
		msgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		msgParams.setMargins(0, 0, 0, 0);
		holder.message.setPadding(GraphicUtility.getDips(5, context), GraphicUtility.getDips(5, context), GraphicUtility.getDips(15, context), GraphicUtility.getDips(5, context));
		holder.message.setLayoutParams(msgParams);
		
		RelativeLayout.LayoutParams msgStatusParams = new RelativeLayout.LayoutParams(GraphicUtility.getDips(200,
				context), RelativeLayout.LayoutParams.WRAP_CONTENT);
		msgStatusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		msgStatusParams.addRule(RelativeLayout.BELOW, R.id.messageText);
		holder.messageStatus.setLayoutParams(msgStatusParams);
		
		
		holder.message.setText(messages.get(position).getMessageText());
		
		// This has to be hidden here because populateView made the picture visible and own
		// messages carry none.
		holder.miniProfilePic.setVisibility(View.GONE);
		holder.htmlImage.setVisibility(View.GONE);
	}
	
	private RelativeLayout.LayoutParams addPicAttachment(ViewHolder holder, final String imageUrl, String message) {
		
		RelativeLayout.LayoutParams msgParams = null;
		// Wrap-content size, so the attachment appears at the loaded bitmap's own size, indented
		// 40 dips.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParams.setMargins(GraphicUtility.getDips(40, context), 0, 0, 0);
		
		holder.htmlImage.setLayoutParams(layoutParams);
		holder.htmlImage.setVisibility(View.VISIBLE);
		
		BitmapManager.INSTANCE.loadBitmap(imageUrl, holder.htmlImage, holder.htmlImageLayout, R.id.htmlLoading);
		// The listener keeps the attachment URL, and a tap opens that image in
		// Utility.showImageWebDialog; populateView clears the listener for rows that are not
		// attachments.
		holder.htmlImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utility.showImageWebDialog(context, imageUrl, "");
				
			}
		});
				
		// These params go back to the caller. Only the message view's text and visibility change
		// here, so it keeps the layout params and background the row last had.
		msgParams = new RelativeLayout.LayoutParams(
			GraphicUtility.getDips(200,
					context),
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (!StringUtility.isEmptyOrWhitespace(message)) {
			holder.message.setText(message);
		} else {
			holder.message.setVisibility(View.GONE);
		}
		
		return msgParams;
	}
	
	private void setProfilePic(final String url, final ImageView profilePicIV, final FrameLayout profileLayout) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			public void run() {
				BitmapManager.INSTANCE.loadBitmap(url, profilePicIV, profileLayout,
						R.id.shLoading);
			}
		});
	}
	
    /**
     * Views found once per inflated row and kept as the row's tag.
     */
    private static class ViewHolder {
    	public RelativeLayout messageHolder;
    	public FrameLayout imageHolder;

        public ImageView miniProfilePic;
        public TextView message;
        public TextView messageStatus;
        public ImageView htmlImage;
        public FrameLayout htmlImageLayout;        
    }
}

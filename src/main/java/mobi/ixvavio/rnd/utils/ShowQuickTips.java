package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.domain.QuickTip;

import rnd.utilitylibrary.GraphicUtility;

/**
 * Shows a screen's quick tips over it: each tip's text and arrow, hidden views of the screen's
 * layout, are placed at the tip's margins (dp from the top left) and shown. A tap on any of them
 * hides the tips and switches that tip type off for good. Nothing is shown once the tip type, or
 * all tips, were switched off.
 */
public class ShowQuickTips {

	private static final List<String> TIPS = Arrays.asList("tipFeed", "tipBuddies", "tipBuddiesEmpty",
			"tipChatsEmpty", "tipSendShoutout", "tipSendShoutoutEmpty", "tipPicManager");

	public ShowQuickTips(Context context, View root, final String tipType, List<QuickTip> quickTips) {
		final GlobalApp appState = (GlobalApp) context.getApplicationContext();
		if (!appState.showTip(tipType) || !appState.getGlobalShowTips()) {
			return;
		}

		final List<View> tipViews = new ArrayList<View>();
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (View tipView : tipViews) {
					tipView.setVisibility(View.GONE);
				}
				appState.setShowTipStatus(tipType, false);
			}
		};

		for (QuickTip tip : quickTips) {
			TextView text = (TextView) root.findViewById(tip.getTipTextViewId());
			text.setText(tip.getTipTxtResId());
			place(context, text, tip.getTipTxtMarginLeft(), tip.getTipTxtMarginTop());

			ImageView arrow = (ImageView) root.findViewById(tip.getTipArrowImageViewId());
			arrow.setRotation(tip.getTipArrowAngle());
			place(context, arrow, tip.getTipArrowMarginLeft(), tip.getTipArrowMarginTop());

			tipViews.add(text);
			tipViews.add(arrow);
		}

		for (View tipView : tipViews) {
			tipView.setOnClickListener(dismiss);
			tipView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every tip type that a screen shows; the help screen's toggle switches them all.
	 */
	public static List<String> getTipsToShow() {
		return TIPS;
	}

	private static void place(Context context, View view, int marginLeft, int marginTop) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.leftMargin = GraphicUtility.getDips(marginLeft, context);
		params.topMargin = GraphicUtility.getDips(marginTop, context);
		view.setLayoutParams(params);
	}
}

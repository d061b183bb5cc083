/*
 * Holds the ids, margins, angle and alignment for one quick-tip text view and its arrow image; all
 * nine ints are fixed by the constructor and only read afterwards.
 */
package mobi.ixvavio.rnd.domain;

public class QuickTip {
	private int tipTextViewId;
	private int tipTxtResId;
	private int tipTxtMarginLeft;
	private int tipTxtMarginTop;
	
	/**
	 * Nine int parameters in a row, text view first and arrow after, so swapped arguments still
	 * compile and silently land in the wrong field.
	 */
	public QuickTip(int tipTextViewId, int tipTxtResId, int tipTxtMarginLeft,
			int tipTxtMarginTop, int tipArrowImageViewId,
			int tipArrowMarginLeft, int tipArrowMarginTop, int tipArrowAngle,
			int tipArrowAlign) {
		super();
		this.tipTextViewId = tipTextViewId;
		this.tipTxtResId = tipTxtResId;
		this.tipTxtMarginLeft = tipTxtMarginLeft;
		this.tipTxtMarginTop = tipTxtMarginTop;
		this.tipArrowImageViewId = tipArrowImageViewId;
		this.tipArrowMarginLeft = tipArrowMarginLeft;
		this.tipArrowMarginTop = tipArrowMarginTop;
		this.tipArrowAngle = tipArrowAngle;
		this.tipArrowAlign = tipArrowAlign;
	}
	/**
	 * These arrow fields are declared after the constructor but are assigned by it like the text
	 * fields.
	 */
	private int tipArrowImageViewId;
	private int tipArrowMarginLeft;
	private int tipArrowMarginTop;
	private int tipArrowAngle;
	private int tipArrowAlign;
	public int getTipTxtResId() {
		return tipTxtResId;
	}
	public int getTipTxtMarginLeft() {
		return tipTxtMarginLeft;
	}
	public int getTipTxtMarginTop() {
		return tipTxtMarginTop;
	}
	public int getTipArrowMarginLeft() {
		return tipArrowMarginLeft;
	}
	public int getTipArrowMarginTop() {
		return tipArrowMarginTop;
	}
	public int getTipArrowAngle() {
		return tipArrowAngle;
	}
	public int getTipArrowAlign() {
		return tipArrowAlign;
	}
	public int getTipTextViewId() {
		return tipTextViewId;
	}
	public int getTipArrowImageViewId() {
		return tipArrowImageViewId;
	}
}

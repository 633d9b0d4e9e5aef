/*
 * Lays out and draws a run of differently styled text segments as wrapped words, with an optional
 * small badge bitmap beside them. addText splits each segment into words, and an inner Text
 * measures them with its own Paint. onMeasure wraps those words into lines, recording each line's
 * width, height and largest stroke, and shrinks the segments step by step while the lines exceed
 * maxLines. onDraw replays the same wrapping against the recorded line widths and asks
 * calculateXOffset and calculateYOffset where each line goes, so it relies on onMeasure having run
 * with the current texts. setMaxLines, addText, setBadge and clear request a new layout and
 * redraw, while setGravity only stores the value.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.TextStyle;

import java.util.ArrayList;

/**
 * View that acts as TextView with support for multiple TextStyle  
 */
public class MultiTextView extends View{
	/**
	 * Shared buffer that getFontMetrics refills for whichever Text is being measured or drawn at
	 * that moment.
	 */
	private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	private ArrayList<Text> texts = new ArrayList<>();
	private int gravity = Gravity.LEFT;
	private int maxLines = Integer.MAX_VALUE;
	/**
	 * Results of the last wrap pass, indexed by line: the largest stroke size, the width without
	 * the trailing space, and the height. onDraw and the offset helpers read them.
	 */
	private ArrayList<Integer> lineMaximumStrokes = new ArrayList<>();
	private ArrayList<Integer> lineWidths = new ArrayList<>();
	private ArrayList<Integer> lineHeights = new ArrayList<>();
	/**
	 * Width that words may use once padding and, when a badge is set, the badge slot are taken
	 * off; wrapping compares against it.
	 */
	private int availableWidth;
	/**
	 * Running totals for the line being built; each wrap pass resets them before it starts.
	 */
	private int lineWidth;
	private int lineHeight;
	private int totalLineHeight;
	private int lineMaxStroke;
	/**
	 * Space width of the segment being handled; lastSpaceWidth keeps the space added after the
	 * line's last word so it can be taken off when the line closes.
	 */
	private int spaceWidth;
	private int lastSpaceWidth;

	/**
	 * Computed once through the shared configuration when the class is initialised; together the
	 * two values form the horizontal slot reserved for the badge.
	 */
	private static final int BADGE_SIZE = GetSocial.getConfiguration().scaleHardcodedValue(8);
	private static final int BADGE_RIGHT_MARGIN = GetSocial.getConfiguration().scaleHardcodedValue(12);

	private Paint badgePaint;
	private Bitmap badgeBitmap;
	RectF badgeContainerRectF;

	public MultiTextView(Context context){
		super(context);
		init();
	}

	public void init() {
		this.badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.badgeContainerRectF = new RectF();

	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // determine desired width
	    // assuming that places wont be smaller then on line length
	    int desiredWidth = getPaddingLeft() + getPaddingRight();
	    // The desired width assumes everything fits on one line, counting each word plus one space
	    // per word. Example: words of 40 and 30 px with a 10 px space give 40 + 30 + 20 = 90, and
	    // removing the final space below leaves 80 plus padding.
	    for(Text text : texts){
	    	spaceWidth = text.spaceWidth;
	    	desiredWidth += text.spaceWidth * text.words.length; //adding spaces
	    	for (int width : text.wordWidths){
	    		desiredWidth += width;
	    	}
	    }
	    
	    desiredWidth -= spaceWidth; //removing space after last word
	    
	    int measuredWidth;
    	if (badgeBitmap != null) {
    		desiredWidth += (BADGE_SIZE + BADGE_RIGHT_MARGIN);
    	}

	    switch(widthMode){
		    case MeasureSpec.UNSPECIFIED:
		    	measuredWidth = desiredWidth;
		    	break;
	    	case MeasureSpec.AT_MOST:
		    	measuredWidth = Math.min(desiredWidth, widthSize);
		    	break;
	    	case MeasureSpec.EXACTLY:
		    	measuredWidth = widthSize;
		    	break;
	    	default:
	    		measuredWidth = desiredWidth;
	    		break;
	    }

		if (badgeBitmap != null) {
			// Leaving the badge slot out of the usable width makes wrapping keep room for the
			// badge.
			availableWidth = measuredWidth - getPaddingLeft() - getPaddingRight() - (BADGE_SIZE + BADGE_RIGHT_MARGIN);
		} else {
			availableWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
		}

	    // The wrap pass repeats after each shrink until the lines fit within maxLines or some
	    // segment can no longer shrink.
	    restart:
	    do{
	        //clearing all values
	    	lineMaximumStrokes.clear();
	    	lineWidths.clear();
	    	lineHeights.clear();
	        lineMaxStroke = 0;
	        lineWidth = 0;
	        lineHeight = 0;
	        spaceWidth = 0;
	        lastSpaceWidth = 0;
	        
	        //calculating line sizes
	        for(Text text : texts){
	        	text.foreground.getFontMetrics(fontMetrics);
	        	spaceWidth = text.spaceWidth;
	        	for(int wordWidth : text.wordWidths){
	                // A word joins the current line if it fits without its trailing space;
	                // otherwise the line is closed. Example with availableWidth 100 and 10 px
	                // spaces: words 40, 50 and 30 give running widths 50 and then 110, the 30
	                // starts a new line, and the first line is stored as 110 - 10 = 100.
	                if (lineWidth + wordWidth <= availableWidth){
	                	lineMaxStroke = Math.max(lineMaxStroke, (int) text.strokeSize);
	                	lineWidth += wordWidth + spaceWidth;
	                	lastSpaceWidth = spaceWidth;
	                	// Line height is the tallest font extent (top to bottom of the font
	                	// metrics) plus the largest stroke seen so far on the line.
	                	lineHeight = Math.max(lineHeight, (int)(-fontMetrics.top + fontMetrics.bottom) + lineMaxStroke);
	                } else {
	                	lineMaximumStrokes.add(lineMaxStroke);
	                	lineWidths.add(lineWidth - lastSpaceWidth);
	                	lineHeights.add(lineHeight);
	                	
	                	//resetting all
	                	lineMaxStroke = (int) text.strokeSize;
	                	lineWidth = wordWidth + spaceWidth;
	                	lastSpaceWidth = spaceWidth;
	                	lineHeight = (int)(-fontMetrics.top + fontMetrics.bottom) + lineMaxStroke;
	                }
	            }
	        }
	        
	        //adding latest stroke, line width and line height
	        lineMaximumStrokes.add(lineMaxStroke);
        	lineWidths.add(lineWidth - lastSpaceWidth);
        	lineHeights.add(lineHeight);

	    	//scale all texts if needed, stop when one can't shrink anymore
	        if (lineWidths.size() > maxLines){
	        	for(Text text: texts){
	        		if (!text.shrink()){
	        			break restart;
	        		}
	        	}
	        	continue restart;
	        }
	        
	        break;
	    } while(true);
	    
	    //count total line height
	    totalLineHeight = 0;
	    for (Integer height : lineHeights){
	    	totalLineHeight += height;
	    }
	    
	    int desiredHeight = totalLineHeight + getPaddingTop() + getPaddingBottom();
	    int measuredHeight;
	    
	    switch(heightMode){
		    case MeasureSpec.UNSPECIFIED:
		    	measuredHeight = desiredHeight;
		    	break;
		    case MeasureSpec.AT_MOST:
		    	measuredHeight = Math.min(desiredHeight, heightSize);
		    	break;
		    case MeasureSpec.EXACTLY:
		    	measuredHeight = heightSize;
		    	break;
		    default:
		    	measuredHeight = desiredHeight;
		    	break;
	    }

	    setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	/**
	 * Draws TextView
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (getBackground() != null){
			getBackground().draw(canvas);
		}

		// Drawing walks the words in the same order as onMeasure and moves to the next line when a
		// word would pass that line's measured width, but only while another measured line exists;
		// any extra words stay on the last line.
		int currentLine = 0;
		int currentWidth = 0;
		int xOffset = calculateXOffset(currentLine);
		int yOffset = calculateYOffset(currentLine);

		for (Text text : texts) {
			text.foreground.getFontMetrics(fontMetrics);
			spaceWidth = text.spaceWidth;
		
			for (int i = 0; i < text.words.length; i++) {
				String word = text.words[i];
				int wordWidth = text.wordWidths[i];
				if (currentWidth + wordWidth > lineWidths.get(currentLine) && lineWidths.size() > currentLine + 1 ) {
					currentLine++;
					currentWidth = 0;
					xOffset = calculateXOffset(currentLine);
					yOffset = calculateYOffset(currentLine);
				}

				currentWidth += wordWidth + spaceWidth;
				// With a badge, every word is shifted right by half the badge slot.
				int badgeOffset = 0;
				if (badgeBitmap != null) {
					badgeOffset = (BADGE_SIZE + BADGE_RIGHT_MARGIN) / 2;
				}

				// The outline is drawn first, moved by the stroke offsets, so the fill is painted
				// over it.
				if (text.background != null) {
					canvas.drawText(word,
							badgeOffset + (xOffset + wordWidth / 2 + text.strokeXOffset),
							yOffset - fontMetrics.bottom + text.strokeYOffset,
							text.background);
				}

				// The paints are centre-aligned, so x is the middle of the word; y is the line's
				// bottom from calculateYOffset, raised by the font's bottom extent to reach the
				// baseline.
				canvas.drawText(word,
						badgeOffset + (xOffset + wordWidth / 2),
						yOffset - fontMetrics.bottom,
						text.foreground
				);
				
				xOffset += wordWidth + spaceWidth;
			}
		}

		if (badgeBitmap != null) {

			// The badge starts from the leftmost start among the drawn lines and is centred
			// vertically on the view's height; after the half-slot shift, its left edge lies half
			// the badge size plus the right margin to the left of that start.
			int currentOffset = Integer.MAX_VALUE;
			for (int i = 0; i < currentLine + 1; i++) {
				int lineOffset = calculateXOffset(i);
				if (lineOffset < currentOffset) {
					currentOffset = lineOffset;
				}
			}

			currentOffset += ((BADGE_SIZE + BADGE_RIGHT_MARGIN) / 2);

			int left = currentOffset - BADGE_SIZE / 2 - BADGE_RIGHT_MARGIN;
			int top = getHeight() / 2 - BADGE_SIZE / 2;
			int bottom = top + BADGE_SIZE;

			badgeContainerRectF.set(left, top, left + BADGE_SIZE, bottom);

			canvas.drawBitmap(badgeBitmap, null, badgeContainerRectF, badgePaint);
		}
	}
	
	/**
	 * Sets gravity
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	
	/**
	 * Sets max lines
	 */
	public void setMaxLines(int maxLines){
		this.maxLines = maxLines;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Horizontal start of a line, using the left padding before any measure pass has filled
	 * lineWidths. Gravity is compared by equality, so combined flags such as CENTER_HORIZONTAL|TOP
	 * fall to the left branch. Centring uses the full view width and ignores padding.
	 */
	private int calculateXOffset(int line){
		if (lineWidths.size() == 0){
			return getPaddingLeft();
		}
		int lineWidth = lineWidths.get(line);
		switch(gravity){
			case Gravity.CENTER:
			case Gravity.CENTER_HORIZONTAL:
				return (getWidth() - lineWidth) / 2;
			case Gravity.RIGHT:
			case Gravity.END:
				// onDraw shifts the words right by half the badge slot.
				return getWidth() - getPaddingRight() - lineWidth - (badgeBitmap != null ? (BADGE_SIZE + BADGE_RIGHT_MARGIN) / 2 : 0);
			case Gravity.LEFT:
			case Gravity.START:
			default:
				return getPaddingLeft();
		}
	}
	
	private int calculateYOffset(int line){
		if (lineHeights.size() == 0){
			return getPaddingTop();
		}
		
		int yOffset = 0;
		for(int i = 0; i <= line; i++){
			yOffset += lineHeights.get(i);
		}
		yOffset -= lineMaximumStrokes.get(0) / 2; //half stroke showing on top
		
		switch(gravity){
	    	case Gravity.CENTER:
	    	case Gravity.CENTER_VERTICAL:
	    		return getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - totalLineHeight) / 2 + yOffset;
	    	case Gravity.BOTTOM:
	    		return getMeasuredHeight() - getPaddingBottom() - totalLineHeight + yOffset;
	    	case Gravity.TOP:
	    	default:
	    		return getPaddingTop() + yOffset;
		}
	}
	
	/**
	 * Adds text with TextStyle to this MultiText view.
	 * Text will be splitted into words.
	 */
	public void addText(String text, TextStyle textStyle){
		// Empty strings add nothing. Otherwise the style is read into a new Text, with the stroke
		// size and offsets truncated to whole pixels.
		if(!text.isEmpty()){
			texts.add(
					new Text(text,
							textStyle.getTypeface(),
							textStyle.getTextSizeInPixels(),
							textStyle.getTextColor(),
							textStyle.getStrokeColor(),
							(int) textStyle.getStrokeSize(),
							(int) textStyle.getStrokeXOffset(),
							(int) textStyle.getStrokeYOffset()
					)
			);

			requestLayout();
			invalidate();
		}
	}

	/**
	 * Null removes the badge. A new layout is needed because the badge slot changes both the
	 * desired width and the wrapping width.
	 */
	public void setBadge(Bitmap badgeBitmap) {
		this.badgeBitmap = badgeBitmap;
		requestLayout();
		invalidate();
	}

	/**
	 * Words inside a segment are joined by single spaces, but the segments themselves are appended
	 * with no separator.
	 */
	public String getText() {
		if (texts == null || texts.size() == 0) {
			return "";
		}

		StringBuilder result = new StringBuilder();

		for (Text text : texts) {
			result.append(TextUtils.join(" ", text.getWords()));
		}

		return result.toString();
	}

	/**
	 * Clear the MultiTextView from added text
	 */
	public void clear(){
		texts.clear();
		requestLayout();
		invalidate();
	}
	
	/**
	 * Styled part of the text with its sizes, colors and typeface.
	 * The text is split into words by spaces.
	 */
	private class Text{
		/**
		 * Each shrink scales the size, stroke and offsets by 0.95, at most ten times, so a segment
		 * can go down to about 0.60 of its starting size.
		 */
		private static final float SHRINK_MULTIPLIER = 0.95f;
		private static final int SHRINK_MAX_TIMES = 10;
		private float textSize, strokeSize, strokeXOffset, strokeYOffset;
		private Paint foreground, background;
		private String [] words;
		private int [] wordWidths;
		private int spaceWidth;
		/**
		 * Never reset, so the ten-shrink limit applies over the whole life of a Text, across all
		 * measure passes.
		 */
		private int shrinkCounter = 0;
		
		public Text (String text, Typeface typeface, int textSize, int color, int strokeColor, int strokeSize, int strokeXOffset, int strokeYOffset){
			this.textSize = textSize;
			this.strokeSize = strokeSize;
			this.strokeXOffset = strokeXOffset;
			this.strokeYOffset = strokeYOffset;
			foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
			foreground.setTextAlign(Paint.Align.CENTER);
			foreground.setTypeface(typeface);
			foreground.setColor(color);
			if(strokeSize != 0){
				background = new Paint(Paint.ANTI_ALIAS_FLAG);
				background.setTextAlign(Paint.Align.CENTER);
				background.setStyle(Paint.Style.STROKE);
				background.setTypeface(typeface);
				background.setColor(strokeColor);
			}
			// Splitting on single spaces keeps empty words where spaces repeat, and each of those
			// still gets a width in update.
			this.words = text.split(" ");
			this.wordWidths = new int[words.length];
			update();
		}
		
		/**
		 * Shrinks text size.
		 * @return <b>true</b> if text size has been shrinked, and <b>false</b> if text has been shrinked max times
		 */
		private boolean shrink(){
			// The post-increment also counts calls that fail; the first ten calls shrink and later
			// calls return false.
			if (shrinkCounter++ < SHRINK_MAX_TIMES){
				textSize *= SHRINK_MULTIPLIER;
				strokeSize *= SHRINK_MULTIPLIER;
				strokeXOffset *= SHRINK_MULTIPLIER;
				strokeYOffset *= SHRINK_MULTIPLIER;
				update();
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Updates text size and stroke size, and recalculates word widths.
		 */
		private void update(){
			foreground.setTextSize(textSize);
			if (background != null) {
				background.setTextSize(textSize);
				background.setStrokeWidth(strokeSize);
			}

			// Each word is widened by the stroke on both sides and the space is narrowed by one
			// stroke. Example: a stroke of 2 and a measured space of 8 give a space width of 6,
			// and a 40 px word becomes 44.
			spaceWidth = (int) (foreground.measureText(" ") - strokeSize);
			for(int i = 0; i < words.length; i++){
				wordWidths[i] = (int)(foreground.measureText(words[i]) + strokeSize * 2);
			}
		}

		public String[] getWords() {
			return words;
		}
	}
}

package com.mivorio.dev842139.app976894;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Simple ImageView implementation that can dynamically size the width or height
 * based on a specified aspect ratio, Drawable aspect ratio and a "container" 
 * view.  Options are to set the width or height (or both) from an aspect ratio,
 * width or height from another view, a Drawable (image), or a combination of these.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * -1 means no container view is looked up.
	 */
	private final int parentViewId;
	
	private final double widthRatio;
	private final double heightRatio;
	
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	

    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit flags in one attribute: 0x01 sets height from width, 0x02 width from height, 3 sets
		// both.
		heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0x00)&0x01) == 0x01;
		widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0x00)&0x02) == 0x02;
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
		int heightSize =  MeasureSpec.getSize(heightMeasureSpec);			


		int paddingWidth = this.getPaddingLeft()+this.getPaddingRight();
		int paddingHeight = this.getPaddingTop()+this.getPaddingBottom();
		
		// Space left for the image after padding; this can be negative when padding exceeds the
		// spec size.
		double calWidth = widthSize - paddingWidth;
		double calHeight = heightSize - paddingHeight;

		/*
		 * Constraints are met for this element from the parent.
		 * These are either maximum dimensions set by the user
		 * or the constraints passed from the parent's measure.
		 */
		if(parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while(parent != null) {
				if(parent.getId() == parentViewId) {
					//found the parent
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if(parentParams != null) {
						// An explicit positive layout width wins over the measured width, which is
						// 0 if the container has not been measured. Example: width 400, ratio 0.5,
						// padding 20 gives a limit of 180.
						double parentMaxWidth = (parentParams.width>0) ? (double)parentParams.width : (double)parent.getMeasuredWidth();
						parentMaxWidth *= widthRatio;
						parentMaxWidth -= paddingWidth;
						double parentMaxHeight = (parentParams.height>0) ? (double)parentParams.height : (double)parent.getMeasuredHeight();
						parentMaxHeight *= heightRatio;
						parentMaxHeight -= paddingHeight;
						
						// Limits only shrink the space, and a non-positive limit is ignored.
						if (parentMaxWidth > 0 && calWidth > parentMaxWidth) {
							calWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0 && calHeight > parentMaxHeight) {
							calHeight = parentMaxHeight;
						}
					}
					// Stops at the first matching ancestor; with no match the spec sizes are kept.
					break;
				}
				// The walk ends at the window root, whose parent is not a View.
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		} 
        
        Drawable drawable = getDrawable();
        if(drawable != null) {
        	if(this.heightFromWidth && this.widthFromHeight) {
        		/*
        		 * Since we fit to space, we need to keep as much of the image
        		 * available by lowering the final width/height lower,
        		 * preserving its aspect ratio while staying within the bounds
        		 * of the image.
        		 */
        		double imgWidth = drawable.getIntrinsicWidth();
        		double imgHeight = drawable.getIntrinsicHeight();
        		
        		if(imgWidth > 0 && imgHeight > 0) {
            		// Takes the smaller of the two fits so the whole image stays inside. Example:
            		// 300x200 space, 100x100 image gives ratio 2 and 200x200.
            		double ratio = Math.abs(calWidth / imgWidth);
            		ratio = Math.min(ratio, Math.abs(calHeight / imgHeight));
            		// Adding 0.5 before the cast rounds to the nearest pixel.
            		int width = (int) (ratio * imgWidth + 0.5);
            		int height = (int) (ratio * imgHeight + 0.5);
            		
        			super.onMeasure(MeasureSpec.makeMeasureSpec(width+paddingWidth, MeasureSpec.EXACTLY),
        					MeasureSpec.makeMeasureSpec(height+paddingHeight, MeasureSpec.EXACTLY));
        		} else {
        			// Drawables with no intrinsic size report -1, so measuring falls back to the
        			// given specs.
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if(this.heightFromWidth) {
        		double w = drawable.getIntrinsicWidth();
        		if(w > 0) {
        			double h = drawable.getIntrinsicHeight();
        			
                	// take the new height and fit it into our constraint.
        			// can't use this.getMeasuredHeight because it has not been set yet.
                	int baseHeight = (int)((calWidth * h / w)+0.5);
                	
                	// Height is forced exact; width keeps the parent spec. Example: calWidth 300,
                	// image 200x100 gives height 150.
                	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(baseHeight+paddingHeight, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if(this.widthFromHeight) {
        		double h = drawable.getIntrinsicHeight();
        		if(h > 0) {
        			double w = drawable.getIntrinsicWidth();
        			int baseWidth = (int)((calHeight * w / h)+0.5);
            		
        			super.onMeasure(MeasureSpec.makeMeasureSpec(baseWidth+paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}

/*
 * Sizes an ImageView so the drawable keeps its intrinsic aspect ratio, fitting the width, the
 * height or both into the space offered. The constructor reads the fit mask, an optional ancestor
 * id and two fractions from XML attributes. onMeasure takes the spec sizes minus padding, may
 * shrink them to fractions of that ancestor's size, and passes the scaled size to ImageView as
 * EXACTLY specs. Without a drawable, a fit bit or a positive intrinsic size, plain ImageView
 * measuring is used.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * With only fitWidth set, the content width is kept and the height follows the drawable's
	 * ratio. fitHeight is the mirror case, and both together scale the drawable to fit inside both
	 * limits.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	/**
	 * Both fractions default to 1.0. When both are 1.0, the ancestor search in onMeasure is
	 * skipped even if a target id is set.
	 */
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray styles = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The fit attribute is a bit mask: bit 1 fits the width and bit 2 fits the height, so a
		// value of 3 sets both.
		fitWidth = (styles.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (styles.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// NO_ID means no target ancestor, and the ancestor cap below is then skipped.
		ratioTargetId = styles.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		styles.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec),
				h = MeasureSpec.getSize(heightMeasureSpec);
	
		final int padding = getPaddingLeft() + getPaddingRight(),
				vertPadding = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding,
				maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
		
		// Limit the size to the given fractions of the first ancestor with the target id
		if(ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Stops at the first ancestor whose id matches, whether or not that ancestor has
			// layout params, or at the root, whose parent is no View.
			for(View parent = (View) this.getParent(); parent != null; parent = (parent.getParent() instanceof View ? (View) parent.getParent() : null)) {
				final int parentId = parent.getId();
				
				if(parentId == ratioTargetId) {
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if(layoutParams != null) {
						// A positive fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead; e.g.
						// width 400, widthRatio 0.5 and padding 20 give a target of 180.
						final double parentWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth());
						final double targetWidth = (parentWidth * widthRatio) - padding;
						
						final double parentHeight;
						if(layoutParams.height > 0) {
							parentHeight = layoutParams.height;
						} else {
							parentHeight = parent.getMeasuredHeight();
						}
						final double targetHeight = (parentHeight * heightRatio) - vertPadding;
						
						// The target can only shrink the space. A non-positive target, as from an
						// ancestor not yet measured, is ignored.
						if(targetWidth > 0.0 && maxWidth > targetWidth) {
							maxWidth = targetWidth;
						}
						
						if(targetHeight > 0.0 && maxHeight > targetHeight) {
							maxHeight = targetHeight;
						}
					}
					
					break;
				}
			}
		}
	
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth(),
						intrinsicHeight = drawable.getIntrinsicHeight();
				
				if(intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					// The smaller factor fits both limits; e.g. a 200x100 drawable in 300x300
					// space scales by min(1.5, 3.0) = 1.5 to 300x150. Adding 0.5 before the int
					// cast rounds to the nearest pixel.
					final double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					
					w = (int)(0.5 + (intrinsicWidth * scale)) + padding;
					
					h = (int)(0.5 + (intrinsicHeight * scale)) + vertPadding;
					
				} else {
					// getIntrinsicWidth and getIntrinsicHeight return -1 when a drawable has no
					// intrinsic size, so no ratio exists and the incoming specs are used
					// unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			} else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
	
				if (intrinsicWidth > 0) {
					// Height follows the ratio; e.g. maxWidth 300 and a 200x100 drawable give 150
					// plus vertical padding.
					h = (int)(0.5 + (maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth)) + vertPadding;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth) + padding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			} else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
	
				if (intrinsicHeight > 0) {
					w = (int)(0.5 + (maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight)) + padding;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight) + vertPadding, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}

/*
 * Switch view drawn entirely in onDraw from one spring value that moves toward 0 for off and 1 for
 * on. setToggleOn and setToggleOff set the flag and the spring's end value. Each spring update
 * invalidates the view, so the track color, inner fill and knob position animate together. The
 * view listens to its spring only while it is attached to a window.
 */
package org.rennenix.priv.widgets.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.rennenix.priv.widgets.togglebutton.rebound.Spring;
import org.rennenix.priv.widgets.togglebutton.rebound.SpringConfig;
import org.rennenix.priv.widgets.togglebutton.rebound.SpringListener;
import org.rennenix.priv.widgets.togglebutton.rebound.SpringSystem;

/**
 * 开关按钮: 圆角底板上的圆点左右滑动, 由弹簧动画驱动。
 * 点击本身不切换状态, 由点击监听调用 {@link #toggle()}。
 */
public class ToggleButton extends View implements SpringListener {

	private static final int ON_COLOR = 0xFF4EBB7F;
	private static final int OFF_BORDER_COLOR = 0xFFDADBDA;
	private static final int OFF_COLOR = 0xFFFFFFFF;
	private static final int SPOT_COLOR = 0xFFFFFFFF;

	private final SpringSystem springSystem = SpringSystem.create();
	private final Spring spring;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	private boolean toggleOn = false;
	private float borderWidth;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderWidth = 2 * getResources().getDisplayMetrics().density;
		spring = springSystem.createSpring();
		spring.setSpringConfig(new SpringConfig(230, 22));
		setClickable(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal on detach, so the spring stops invalidating a detached view.
		spring.addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		spring.removeListener(this);
	}

	public void toggle() {
		if (toggleOn) {
			setToggleOff();
		} else {
			setToggleOn();
		}
	}

	public void setToggleOn() {
		toggleOn = true;
		spring.setEndValue(1);
		invalidate();
	}

	public void setToggleOff() {
		toggleOn = false;
		spring.setEndValue(0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default is 50 by 30 dp, used unless the parent fixes or limits the size.
		int width = resolveSize((int) (50 * density), widthMeasureSpec);
		int height = resolveSize((int) (30 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float value = (float) spring.getCurrentValue();
		float width = getWidth();
		float height = getHeight();
		float radius = height / 2f;

		// 底板: 关时灰边白底, 开时底色渐变为开启色
		rect.set(0, 0, width, height);
		// The track color runs from the off border gray to the on color as value goes from 0 to 1.
		paint.setColor(blendColor(OFF_BORDER_COLOR, ON_COLOR, value));
		canvas.drawRoundRect(rect, radius, radius, paint);
		// The white inset grows with value: the border width at 0 and the full radius at 1. At 1
		// the white fill is gone and only the on color shows.
		float inset = borderWidth + (radius - borderWidth) * value;
		// Once the inset reaches the radius, the inner rect is empty or inverted, so it is
		// skipped.
		if (radius - inset > 0) {
			rect.set(inset, inset, width - inset, height - inset);
			paint.setColor(OFF_COLOR);
			canvas.drawRoundRect(rect, radius - inset, radius - inset, paint);
		}

		// 圆点
		float spotRadius = radius - borderWidth;
		float spotMin = radius;
		float spotMax = width - radius;
		// Clamped so that values outside 0 to 1 during the spring's motion keep the knob within
		// the track.
		float spotX = spotMin + (spotMax - spotMin) * Math.max(0f, Math.min(1f, value));
		paint.setColor(OFF_BORDER_COLOR);
		// A slightly larger gray circle under the white one gives the knob its outline.
		canvas.drawCircle(spotX, radius, spotRadius + borderWidth / 2f, paint);
		paint.setColor(SPOT_COLOR);
		canvas.drawCircle(spotX, radius, spotRadius, paint);
	}

	private static int blendColor(int from, int to, float ratio) {
		ratio = Math.max(0f, Math.min(1f, ratio));
		float inverse = 1f - ratio;
		// Each channel mixes linearly, and >>> keeps alpha unsigned. For example, ratio 0.25 from
		// red 0xDA to 0x4E gives 218*0.75 + 78*0.25 = 183.
		int a = (int) (((from >>> 24) & 0xff) * inverse + ((to >>> 24) & 0xff) * ratio);
		int r = (int) (((from >> 16) & 0xff) * inverse + ((to >> 16) & 0xff) * ratio);
		int g = (int) (((from >> 8) & 0xff) * inverse + ((to >> 8) & 0xff) * ratio);
		int b = (int) ((from & 0xff) * inverse + (to & 0xff) * ratio);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	@Override
	public void onSpringUpdate(Spring spring) {
		invalidate();
	}

	@Override
	public void onSpringAtRest(Spring spring) {
	}

	@Override
	public void onSpringEndStateChange(Spring spring) {
	}

	@Override
	public void onSpringActivate(Spring spring) {
	}
}

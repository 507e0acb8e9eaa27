package org.rennenix.priv.widgets.togglebutton.rebound;

/**
 * {@link Spring} 的物理参数: 张力与摩擦。
 */
public class SpringConfig {

	public double tension;
	public double friction;

	/**
	 * @param tension 张力 (弹性系数)
	 * @param friction 摩擦 (阻尼系数)
	 */
	public SpringConfig(double tension, double friction) {
		this.tension = tension;
		this.friction = friction;
	}
}

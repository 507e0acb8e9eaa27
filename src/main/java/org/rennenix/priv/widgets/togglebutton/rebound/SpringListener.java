package org.rennenix.priv.widgets.togglebutton.rebound;

/**
 * {@link Spring} 物理动画变化监听
 *
 */
public interface SpringListener {
    /**
     * <p>This is called each time the spring is updated.</p>
     *
     * @param spring 发生变化的Spring
     */
	void onSpringUpdate(Spring spring);

    /**
     * Spring 进入静止状态
     *
     * @param spring Spring
     */
	void onSpringAtRest(Spring spring);

    /**
     * 结束状态改变
     *
     * @param spring Spring
     */
	void onSpringEndStateChange(Spring spring);

    /**
     * Spring 被激活
     *
     * @param spring Spring
     */
	void onSpringActivate(Spring spring);
}

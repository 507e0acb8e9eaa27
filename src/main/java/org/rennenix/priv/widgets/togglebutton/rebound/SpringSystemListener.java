package org.rennenix.priv.widgets.togglebutton.rebound;

/**
 * 服务于{@link BaseSpringSystem} 的变化监听
 *
 */
public interface SpringSystemListener {
    /**
     * 集成{@link Spring}变化前的监听方法
     *
     * @param springSystem 关联的{@link BaseSpringSystem}
     */
	void onBeforeIntegrate(BaseSpringSystem springSystem);

    /**
     * 集成{@link Spring}变化后的监听方法
     *
     * @param springSystem 关联的{@link BaseSpringSystem}
     */
	void onAfterIntegrate(BaseSpringSystem springSystem);

}

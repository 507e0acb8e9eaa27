package org.rennenix.priv.ui.incall.locker;

public interface IOnLeftRightChoice {
	/**
     * The user has grabbed the left handle and let go.
     */
    public static final int LEFT_HANDLE = 0;

    /**
     * The user has grabbed the right handle and let go.
     */
    public static final int RIGHT_HANDLE = 1;
    
    /**
     * which is LEFT_HANDLE (0) or RIGHT_HANDLE (1).
     */
    public void onLeftRightChoice(int which);
    
    /**
     * 表示滑动锁(code)
     */
    public enum TypeOfLock{
    	CALL,//拨号锁
        TOUCH_LOCK//标准锁
    };
	/**
	 * Implemented by slide-lock views. The listener set here receives the handle choice.
	 */
	public interface IOnLeftRightProvider{
		/**
		 * 设定监听接口的实现类，当Drag状态改变时会调用该实现类的回调方法
		 * @param listener
		 */
		public void setOnLeftRightListener(IOnLeftRightChoice listener);

		public void setVisibility(int where);
		
		/**
		 * 返回该类型的滑动锁(Pager)针对当前的Drag状态下的初始宽度
		 */
		public int getLayoutingWidth();
		
		/**
		 * 返回该类型的滑动锁(Pager)针对当前的Drag状态下的初始高度
		 */
		public int getLayoutingHeight();
		/**
		 * 设定滑动锁的类型，只有两种类型
		 * @param typeOfLock TypeOfLock{CALL,TOUCH_LOCK}
		 */
		public void setTypeOfLock(TypeOfLock typeOfLock);
		/**
		 * 设定滑动锁在接听和拒绝状态下的文字
		 * @param choice LEFT_HANDLE/RIGHT_HANDLE
		 */
		public void applyTargetTitles(int choice);
		/**
		 * 刷新view待机状态
		 */
		public void resetView();
	}
}

/*
 * Maps an integer code to one of eight avatar drawables, large or small, so the same code gives
 * the same picture in both sizes.
 */
package org.rennenix.priv.utils.contacts;

import org.rennenix.priv.R;

/** @brief 切换头像
 * 切换头像的类
 * 
 */
public class SwitchHeadPic {

	private static int head_list[] = new int[] { R.drawable.new_ic_head_1, R.drawable.new_ic_head_2,
			R.drawable.new_ic_head_3, R.drawable.new_ic_head_4, R.drawable.new_ic_head_5, R.drawable.new_ic_head_6,
			R.drawable.new_ic_head_7, R.drawable.new_ic_head_8 };

	private static int small_head_list[] = new int[] { R.drawable.new_ic_head_small_1, R.drawable.new_ic_head_small_2,
			R.drawable.new_ic_head_small_3, R.drawable.new_ic_head_small_4, R.drawable.new_ic_head_small_5,
			R.drawable.new_ic_head_small_6, R.drawable.new_ic_head_small_7, R.drawable.new_ic_head_small_8 };

	/** @brief  取头像
	 * @param code 准备显示的字符串的标识号。
	 * @return 返回头像对应标号
	 */
	public static int getHeadPic(int code) {
		// Java's % keeps the sign, so -13 % 8 is -5 and abs gives index 5; the 8 must match the
		// array length.
		int i = Math.abs(code % 8);
		return head_list[i];
	}

	/** @brief 返回随机头像
	 * @return 返回随机头像
	 */
	public static int getHeadPic() {
		// Math.random() is below 1, so the index runs 0 to 7.
		int i = (int) (Math.random() * head_list.length);
		return head_list[i];
	}

	/** @brief 返回缩略图
	 * @param code 准备显示的字符串的标识号。
	 * @return 返回缩略图
	 */
	public static int getHeadSmallPic(int code) {
		int i = Math.abs(code % 8);
		return small_head_list[i];
	}

}

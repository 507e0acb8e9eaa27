package org.rennenix.priv.ui.calllog;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

/**
 * 通话记录分组生成器：按号码分组
 */

public class CallLogGroupBuilder {
    private final GroupCreator mGroupCreator;

    public CallLogGroupBuilder(GroupCreator groupCreator) {
        mGroupCreator = groupCreator;
    }

    /**
     * 将相邻的同一号码的记录归为一组
     */
    public void addGroups(Cursor cursor) {
        // An empty cursor adds no groups.
        final int count = cursor.getCount();
        if (count == 0) {
            return;
        }

        final int numberColumnIndex = cursor.getColumnIndex("number");
        final int callTypeColumnIndex = cursor.getColumnIndex("type");
        // Counts the run of adjacent rows that match lastNumber. Only runs longer than one become
        // groups.
        int groupItemCount = 1;
        cursor.moveToFirst();
        String lastNumber = cursor.getString(numberColumnIndex);
        // The call type is read but never affects grouping; only the number does.
        int lastCallType = cursor.getInt(callTypeColumnIndex);
        String currentNumber;
        int currentCallType;
        while (cursor.moveToNext()) {
            currentNumber = cursor.getString(numberColumnIndex);
            currentCallType = cursor.getInt(callTypeColumnIndex);
            //判断是否是同一号码的记录
            boolean sameNumber = equalNumbers(lastNumber, currentNumber);
            final boolean sameGroup = sameNumber;
            if (sameGroup) {
                groupItemCount++;
            } else {
                // Found a different group, create the previous group.
                if (groupItemCount > 1) {
                    // The cursor is on the first row of the new run, so the previous run starts
                    // groupItemCount rows earlier. For example, position 5 with a count of 3 gives
                    // a start of 2.
                    addGroup(cursor.getPosition() - groupItemCount,
                            groupItemCount);
                }
                groupItemCount = 1;
                lastNumber = currentNumber;
            }
        }
        // Create the last group.
        if (groupItemCount > 1) {
            // The final run ends on the last row, so it starts at count - groupItemCount.
            addGroup(count - groupItemCount, groupItemCount);
        }
    }

    /**
     * 创建新的分组
     */
    private void addGroup(int cursorPosition, int size) {
        // Groups are always created collapsed.
        mGroupCreator.addGroup(cursorPosition, size, false);
    }

    /**
     * Two nulls count as equal, and one null never matches. An exact match skips
     * PhoneNumberUtils.compare, which also accepts differently formatted forms of the same number.
     */
    private boolean equalNumbers(String number1, String number2) {
        if (number1 == null) {
            return number2 == null;
        } else if (number2 == null) {
            return false;
        }
        if (number1.equals(number2)) {
            return true;
        } else {
            return PhoneNumberUtils.compare(number1, number2);
        }
    }

    /**
     * Classes which would like to handle grouping of items need to implement
     * this interface which contains a single method, addGroup().
     */
    public interface GroupCreator {
        /**
         * Adds a group of items to the call log.
         *
         * @param size Size of the group.
         * @param cursorPosition The cursor position of the first item in the
         *            group.
         * @param expanded Whether the gorup is expanded or collapsed by
         *            default.
         */
        void addGroup(int cursorPosition, int size, boolean expanded);
    }
}

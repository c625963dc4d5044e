package com.belbeza.lucid.mobile.core.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A convenience wrapper for a 2d hash map (a matrix).
 *
 */
public class Matrix<ROW, COL> {

    /**
     * A missing row or column reads as 0; rows persist even after all their columns are removed.
     */
    private Map<ROW, Map<COL, Integer>> rowMap = new HashMap<>();

    /**
     * Removes all of the elements from this matrix. After this call returns, the matrix will be empty.
     */
    public void clear() {

        ArrayList<ROW> rows = new ArrayList<>(rowMap.keySet());
        for (ROW row : rows) {
            rowMap.get(row).clear();
        }

        rowMap.clear();
    }

    public int decrement(ROW row, COL col) {

        int value = this.get(row, col);
        // Clamps at zero: decrementing a 0 or missing cell stores 0 and creates the cell if
        // absent.
        if (value > 0) {
            value--;
        }

        this.put(row, col, value);
        return value;
    }

    /**
     * Returns the value to which the specified row and column is mapped, or 0 if this matrix contains no mapping for the row/column pair.
     *
     * @param row the row whose associated value is to be returned
     * @param col the col whose associated value is to be returned
     * @return the value to which the specified row and column is mapped, or 0 if this matrix contains no mapping for the row/column pair
     */
    public int get(ROW row, COL col) {

        if (rowMap.containsKey(row)) {
            Map<COL, Integer> colMap = rowMap.get(row);
            if (colMap.containsKey(col)) {
                return colMap.get(col);
            }
        }

        return 0;
    }

    public boolean hasRow(ROW row) {

        return rowMap.containsKey(row);
    }

    public int increment(ROW row, COL col) {

        int value = this.get(row, col);
        // No overflow guard; Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        value++;

        this.put(row, col, value);
        return value;
    }

    /**
     * Removes the value to which the specified row and column are mapped, if present.
     *
     * @param row the row whose mapping is to be removed
     * @param col the col whose mapping is to be removed
     */
    public void remove(ROW row, COL col) {

        if (rowMap.containsKey(row)) {
            Map<COL, Integer> colMap = rowMap.get(row);
            colMap.remove(col);
        }
    }

    /**
     * Removes the specified column from the matrix if present.
     *
     * @param col the col whose mapping is to be removed
     */
    public void removeCol(COL col) {

        // A removed column may leave rows with empty column maps; those rows still count in
        // size().
        for (ROW row : rowMap.keySet()) {
            Map<COL, Integer> colMap = rowMap.get(row);
            if (colMap.containsKey(col)) {
                colMap.remove(col);
            }
        }
    }

    /**
     * Removes the specified row from the matrix if present.
     *
     * @param row the row whose mapping is to be removed
     */
    public void removeRow(ROW row) {

        if (rowMap.containsKey(row)) {
            rowMap.get(row).clear();
            rowMap.remove(row);
        }
    }

    /**
     * Associates the specified value with the specified row. If the matrix previously contained a mapping for the row/column pair, the old
     * value is replaced.
     *
     * @param row   row with which the specified value is to be associated
     * @param col   col with which the specified value is to be associated
     * @param value value to be associated with the specified row/column pair
     */
    public void put(ROW row, COL col, int value) {

        if (!rowMap.containsKey(row)) {
            rowMap.put(row, new HashMap<COL, Integer>());
        }

        Map<COL, Integer> colMap = rowMap.get(row);
        colMap.put(col, value);
    }

    /**
     * Gets all rows sorted in ascending order of their values for the given column.
     *
     * @param col The column to use when sorting based on values.
     * @return All rows sorted based on their values for given column.
     */
    public List<ROW> getRowsSortedByCol(final COL col) {

        List<ROW> rows = new ArrayList<>(rowMap.keySet());
        // Rows missing the column sort as 0, so with values 2 and 5 and one missing row the order
        // is missing, 2, 5.
        Collections.sort(rows, new Comparator<ROW>() {
            @Override
            public int compare(ROW row1, ROW row2) {
                Integer value1 = get(row1, col);
                Integer value2 = get(row2, col);
                return value1.compareTo(value2);
            }
        });

        return rows;
    }

    /**
     * Return the size of the matrix i.e. number of rows
     *
     * @return the size of the matrix
     */
    public int size() {

        return rowMap.size();
    }
}

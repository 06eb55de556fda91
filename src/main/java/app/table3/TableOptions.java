/*
 * Mutable pair of table visibility flags. TableOptionsDialog writes it in place on confirm. The
 * constructor takes search fields first.
 */
package app.table3;

public class TableOptions {

    public boolean columnHeadersVisible;

    public boolean searchFieldsVisible;



    public TableOptions(boolean searchFieldsVisible,
                        boolean columnHeadersVisible) {
        this.searchFieldsVisible = searchFieldsVisible;
        this.columnHeadersVisible = columnHeadersVisible;
    }
}

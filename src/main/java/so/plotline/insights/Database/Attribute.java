/*
 * Room entity for the attributes table, keyed by a non-null attribute name with a nullable text
 * value.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attributes")
public class Attribute {
    @PrimaryKey
    @NonNull
    public String attributeName;

    @ColumnInfo(name = "attribute_value")
    public String attributeValue;
}

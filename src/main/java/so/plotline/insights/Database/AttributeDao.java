/*
 * Room queries over the attributes table: insert rows, fetch one or several by name, and overwrite
 * an existing name's value.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributeDao {
    /**
     * Uses Room's default abort strategy, so inserting an existing attributeName fails on the
     * primary key.
     */
    @Insert
    void insertAttributes(Attribute... attributes);

    @Query("SELECT * FROM attributes where attributeName = :attributeName LIMIT 1")
    Attribute getAttribute(String attributeName);

    @Query("SELECT * FROM attributes where attributeName IN (:attributeNameValues)")
    List<Attribute> getAttributes(List<String> attributeNameValues);

    @Query("UPDATE attributes SET attribute_value = :attributeValue WHERE attributeName = :attributeName")
    void updateAttributeValue(final String attributeName, final String attributeValue);
}

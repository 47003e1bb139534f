// The stand-in host's ActiveObjects: hands on to net.java.ao's EntityManager over an in-memory HSQLDB.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

public class HostActiveObjects implements ActiveObjects {
    private static int databases;
    private final EntityManager entityManager;

    /** A new, empty database with a table for each entity. */
    public HostActiveObjects(Class<? extends RawEntity<?>>... entities) throws SQLException {
        entityManager = new EntityManager("jdbc:hsqldb:mem:ao" + (++databases), "sa", "");
        entityManager.migrate(entities);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

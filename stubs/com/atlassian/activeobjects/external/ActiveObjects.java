// Stand-in for the host's ActiveObjects: hands on to net.java.ao's EntityManager over an in-memory
// HSQLDB, with upper-case underscore table and field names.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;

import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * A concrete class that tests construct directly, whereas the library's ActiveObjects is an
 * interface the host supplies.
 */
public class ActiveObjects {

    private final EntityManager entityManager;
    private boolean inTransaction;

    /** Opens a new, empty in-memory database. */
    public ActiveObjects() {
        MemoryDataSource dataSource = new MemoryDataSource();
        // Each instance opens its own uniquely named in-memory HSQLDB. Entities live only as long
        // as the instance and are never shared, unlike the host's ActiveObjects, which keeps them
        // in the application database.
        dataSource.setUrl("jdbc:hsqldb:mem:ao" + System.nanoTime());
        dataSource.setUser("SA");
        entityManager = new EntityManager(new HSQLDatabaseProvider(dataSource), new Configuration());
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        call(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    /** Runs the callback in one database transaction; a call made inside it joins it. */
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction) {
            return callback.doInTransaction();
        }
        inTransaction = true;
        try {
            return call(() -> new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute());
        } finally {
            inTransaction = false;
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return call(() -> entityManager.find(type, query));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        return call(() -> entityManager.create(type));
    }

    public void delete(RawEntity<?>... entities) {
        call(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    private static <T> T call(SqlWork<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class MemoryDataSource extends JDBCDataSource implements DisposableDataSource {
        @Override
        public void dispose() {
        }
    }

    private static class Configuration implements EntityManagerConfiguration, NameConverters {
        private final TableNameConverter tables = new UnderscoreTableNameConverter(Case.UPPER);
        private final FieldNameConverter fields = new UnderscoreFieldNameConverter(Case.UPPER);
        private final SequenceNameConverter sequences = new DefaultSequenceNameConverter();
        private final TriggerNameConverter triggers = new DefaultTriggerNameConverter();
        private final IndexNameConverter indexes = new DefaultIndexNameConverter();
        private final UniqueNameConverter uniques = new DefaultUniqueNameConverter();

        public boolean useWeakCache() {
            return false;
        }

        public NameConverters getNameConverters() {
            return this;
        }

        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        public TableNameConverter getTableNameConverter() {
            return tables;
        }

        public FieldNameConverter getFieldNameConverter() {
            return fields;
        }

        public SequenceNameConverter getSequenceNameConverter() {
            return sequences;
        }

        public TriggerNameConverter getTriggerNameConverter() {
            return triggers;
        }

        public IndexNameConverter getIndexNameConverter() {
            return indexes;
        }

        public UniqueNameConverter getUniqueNameConverter() {
            return uniques;
        }
    }
}

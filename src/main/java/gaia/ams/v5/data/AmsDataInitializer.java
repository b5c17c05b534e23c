/*
 * Sets up the storage layer once per instance and then wires it into Hazelcast. initStorage
 * validates the storage config and accepts only the mysql type. It looks up the named database
 * adapter and loads a properties file that maps model interfaces to implementations, from which
 * the asset model is obtained and checked. initHazelcast then configures the assets map to load
 * and write through an AssetMapStore backed by that model, and registers the AssetVO serialization
 * factory, so it needs the asset model from an earlier successful initStorage.
 */
package gaia.ams.v5.data;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapIndexConfig;
import com.hazelcast.config.MapStoreConfig;
import com.mario.api.MarioApi;
import com.nhb.common.Loggable;
import com.nhb.common.data.PuObject;
import com.nhb.common.db.models.ModelFactory;
import com.nhb.common.db.sql.DBIAdapter;
import com.nhb.common.exception.UnsupportedException;
import com.nhb.common.utils.FileSystemUtils;

import gaia.ams.v5.vo.AssetVOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmsDataInitializer implements Loggable {

    private final MarioApi api;

    /**
     * Names accepted in the storage config's type field; they appear in the error text, and the
     * switch below matches the same value.
     */
    public static final Set<String> SUPPORTED_STORAGE_TYPES = new HashSet<>(
            Arrays.asList("mysql"));

    /**
     * Guards initStorage so that it runs at most once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final ModelFactory modelFactory = new ModelFactory();
    private final String extensionName;

    private AmsAssetModel assetModel;

    public AmsDataInitializer(String extensionName, MarioApi api) {
        this.api = api;
        this.extensionName = extensionName;
    }

    public void initStorage(PuObject storageConfig) {
        if (storageConfig == null) {
            throw new NullPointerException("Storage config cannot be null");
        }

        // The flag is set before any validation, so a call that throws still uses up the single
        // initialization and any later call gets IllegalStateException.
        if (this.initialized.compareAndSet(false, true)) {
            String storageType = storageConfig.getString("type", null);
            if (storageType == null) {
                throw new NullPointerException(
                        "Storage type must be set and supported: " + SUPPORTED_STORAGE_TYPES);
            }

            // The type is trimmed and lower-cased before matching, so " MySQL " selects the mysql
            // branch; any other value throws UnsupportedException.
            switch (storageType.trim().toLowerCase()) {
                case "mysql":
                    String datasourceName = storageConfig.getString("datasource", null);
                    if (datasourceName == null) {
                        throw new NullPointerException("datasource name must be set in dataLayer's storage config");
                    }

                    DBIAdapter adapter = this.getApi().getDatabaseAdapter(datasourceName);
                    if (adapter == null) {
                        throw new NullPointerException(
                                "DBAdapter cannot be found for datasource name: " + datasourceName);
                    }

                    String modelMappingFile = storageConfig.getString("modelMapping", null);
                    if (modelMappingFile == null) {
                        throw new NullPointerException("modelMapping must be set in storage config");
                    }

                    this.initMysqlStorage(adapter, modelMappingFile);

                    break;

                default:
                    throw new UnsupportedException("storage type " + storageType + " was not supported");
            }
        } else {
            throw new IllegalStateException("Hazelcast storage has been initialized");
        }
    }

    private void initMysqlStorage(DBIAdapter adapter, String modelMappingFilePath) {
        // modelMappingFilePath is resolved against the folder named by the
        // application.extensionsFolder system property, then this extension's name.
        File modelMappingFile = new File(FileSystemUtils.createAbsolutePathFrom(
                System.getProperty("application.extensionsFolder"), this.extensionName, modelMappingFilePath));
        if (!modelMappingFile.exists() || !modelMappingFile.isFile()) {
            throw new RuntimeException("Invalid model mapping file: " + modelMappingFile);
        }

        Properties props = new Properties();
        try (InputStream is = new FileInputStream(modelMappingFile)) {
            props.load(is);
        } catch (Exception ex) {
            throw new RuntimeException("Cannot read model mapping file at: " + modelMappingFile);
        }
        // The factory needs the mapping, the adapter and this class's loader before getModel can
        // build an implementation.
        this.modelFactory.addClassImplMapping(props);
        this.modelFactory.setDbAdapter(adapter);
        this.modelFactory.setClassLoader(this.getClass().getClassLoader());

        // The implementation is looked up by the interface's fully qualified name, which must be a
        // key in the mapping file. ensureAvailable is then called before the model is used.
        this.assetModel = this.modelFactory.getModel(AmsAssetModel.class.getName());
        this.assetModel.ensureAvailable();
    }

    public void initHazelcast(Config config, PuObject mapstoreConfig) {
        config.setClassLoader(this.getClass().getClassLoader());

        // Only the map named gaia.ams5.assets gets this store.
        MapConfig mapConfig = config.getMapConfig("gaia.ams5.assets");

        MapStoreConfig mapstore = new MapStoreConfig();
        // With LAZY, loading waits until the map is first used. A write delay above zero makes
        // Hazelcast write changes behind in batches, here 100 entries and 1 second unless the
        // config overrides them.
        mapstore.setInitialLoadMode(MapStoreConfig.InitialLoadMode.LAZY);
        // assetModel is null unless initStorage completed first.
        mapstore.setImplementation(new AssetMapStore(assetModel));
        mapstore.setWriteBatchSize(mapstoreConfig.getInteger("writeBatchSize", 100));
        mapstore.setWriteDelaySeconds(mapstoreConfig.getInteger("writeDelaySeconds", 1));
        mapConfig.setMapStoreConfig(mapstore);

        // No attributes are listed, so the loop below adds no index.
        String[] indexedAttributes = new String[] {

        };

        for (String attr : indexedAttributes) {
            MapIndexConfig index = new MapIndexConfig();
            index.setAttribute(attr);
            mapConfig.addMapIndexConfig(index);
        }

        // Classes built by AssetVOFactory must report FACTORY_ID as their factory id for Hazelcast
        // to find this factory.
        config.getSerializationConfig().addDataSerializableFactory(AssetVOFactory.FACTORY_ID, new AssetVOFactory());
    }

    protected MarioApi getApi() {
        return api;
    }

    public ModelFactory getModelFactory() {
        return modelFactory;
    }

    public AmsAssetModel getAssetModel() {
        return assetModel;
    }
}

/*
 * Gives one synevel access to its variable stores and to master-data queries. The constructor
 * loads the synevel with the context cipher. The getters then open each store on first call
 * through the record store provider, creating it only when autoCreate is set, and keep it in a
 * field or in namespaceVariables until close releases it. count and query turn up to seven
 * optional filters into an "and" map of numbered entries and pass it with a result map to execute;
 * query can then reduce each row to one column. Failures surface as AppException with a code per
 * operation.
 */
package app.dataaccess;

import app.core.AppContext;
import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.manager.ServiceManager;
import app.masterdata.MasterdataCbo;
import app.masterdata.Synevel;
import app.synevel.Variable;
import app.query.QueryOptions;
import app.storage.DataContainerDao;
import app.storage.MasterdataStore;
import app.storage.VariableStore;
import app.store.AbstractRecordStore;
import app.util3.StringUtils2;

import crypto.BlockCipher;

import cipher.ActionResolver;

import app.format.FormatHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lazily opens and caches the global, local and per-namespace variable stores and the data table
 * for one synevel, and builds master-data filter queries.
 */
public class MELDataAccessManager {

	/**
	 * Null until getGlobalVariables first runs and again after close; getNamespaceVariables also
	 * returns it for the synevel's own namespace.
	 */
	public VariableDataAccess globalVariables;

	/**
	 * Null until getLocalVariables first runs and again after close.
	 */
	public VariableDataAccess localVariables;

	/**
	 * Set by getDataTable; if the table is missing and autoCreate is false it stays null, so each
	 * later call looks it up again.
	 */
	public DataContainerDao cachedTable;

	public final AppConfig schema;

	public final Hashtable cache;

	public final ServiceManager session;

	public final StartupDelegate sink;

	public final AbstractRecordStore provider;

	/**
	 * Cipher taken from the app context; used to load the synevel, to build every
	 * VariableDataAccess and to unpack master-data records.
	 */
	public final BlockCipher handle;

	/**
	 * Copied from the loaded synevel; keys the local variable store and is attached to the errors
	 * raised by close, the getters and execute.
	 */
	public final int muid;

	public final Synevel config;

	public final String namespace;

	/**
	 * Cache of stores for namespaces other than the synevel's own, keyed by namespace name;
	 * emptied by close.
	 */
	public final Hashtable namespaceVariables;

	/**
	 * When false, a missing store is never created: getDataTable then returns null and the
	 * variable getters wrap whatever the lookup found.
	 */
	public final boolean autoCreate;

	/**
	 * Loading the synevel with the cache store's cipher must happen before muid and name are read,
	 * since both are taken from the loaded synevel.
	 */
	public MELDataAccessManager(ServiceManager session, Synevel config, boolean autoCreate) {
		this.schema = session.config;
		this.cache = new Hashtable();
		this.session = session;
		this.sink = session.errorDelegate;
		// The factory must be an AppContext; any other type makes this cast throw
		// ClassCastException.
		AppContext appContext = (AppContext) session.spiFactory;
		this.provider = appContext.getEngine();
		this.handle = appContext.cipher;
		config.load(handle, false);
		this.muid = config.muid;
		this.namespaceVariables = new Hashtable();
		this.config = config;
		this.namespace = config.name;
		this.autoCreate = autoCreate;
	}

	/**
	 * Stores one comparison under the filter number as a string key, with the value as a decimal
	 * string. Modes 1 to 5 map to eq, gt, ge, lt and le; any other mode throws before opMap is
	 * touched. Example: filterNo 4, colName "filter4", mode 3, value 10 puts "4" -> {col=filter4,
	 * val=10, op=ge}.
	 */
	public final void addNumericFilter(int filterNo, String colName, int mode, int value, Hashtable opMap) {
		String colKey = Integer.toString(filterNo);
		Hashtable entry = new Hashtable();
		entry.put("col", colName);
		entry.put("val", Integer.toString(value));
		switch (mode) {
		case 1:
			entry.put("op", "eq");
			break;
		case 2:
			entry.put("op", "gt");
			break;
		case 3:
			entry.put("op", "ge");
			break;
		case 4:
			entry.put("op", "lt");
			break;
		case 5:
			entry.put("op", "le");
			break;
		default:
			throw new IllegalArgumentException("Illegal mode " + mode + " passed for filtering column " + colName);
		}
		opMap.put(colKey, entry);
	}

	/**
	 * Mode 1 is a case-insensitive contains match on the normalized value wrapped in % signs, and
	 * mode 2 a prefix match on the normalized value. Any other mode, including 0, is an exact
	 * match on the raw value, which must not be null there since Hashtable rejects null values.
	 * Unlike addNumericFilter, no mode is rejected.
	 */
	public final void addStringFilter(int filterNo, String colName, int mode, String value, Hashtable opMap) {
		String colKey = Integer.toString(filterNo);
		Hashtable entry = new Hashtable();
		entry.put("col", colName);
		switch (mode) {
		case 1:
			entry.put("op", "like_ic");
			entry.put("val", "%" + StringUtils2.normalize(value) + "%");
			break;
		case 2:
			entry.put("op", "startswith");
			entry.put("val", StringUtils2.normalize(value));
			break;
		default:
			entry.put("op", "eq");
			entry.put("val", value);
		}
		opMap.put(colKey, entry);
	}

	/**
	 * Closes each open store and clears its reference so a later getter opens it afresh. The first
	 * failing close throws AppException 337 for variables or 315 for the table at once, so that
	 * store and those after it in this order keep their references.
	 */
	public void close() {
		if (globalVariables != null) {
			try {
				globalVariables.close();
			} catch (Exception e) {
				throw new AppException((short) 337, this, e, (byte) 3, new Integer(muid));
			}
			globalVariables = null;
		}
		if (localVariables != null) {
			try {
				localVariables.close();
			} catch (Exception e) {
				throw new AppException((short) 337, this, e, (byte) 3, new Integer(muid));
			}
			localVariables = null;
		}
		if (cachedTable != null) {
			try {
				cachedTable.close();
			} catch (Exception e) {
				throw new AppException((short) 315, this, e, (byte) 3, new Integer(muid));
			}
			cachedTable = null;
		}
		if (namespaceVariables != null) {
			for (Enumeration values = namespaceVariables.elements(); values.hasMoreElements();) {
				VariableDataAccess var = (VariableDataAccess) values.nextElement();
				try {
					var.close();
				} catch (Exception e) {
					throw new AppException((short) 337, this, e, (byte) 3, new Integer(muid));
				}
			}
			// Reached only after every namespace store closed; a failure leaves the cache intact.
			namespaceVariables.clear();
		}
	}

	/**
	 * Counts master-data records in a pool and group that match every supplied filter. String
	 * filters apply only when their value is non-null, and numeric filters only when their mode is
	 * non-zero, so fil4 to fil6 are ignored under mode 0. The text query is always a contains
	 * match on description.
	 */
	public long count(long poolId, String poolGroup, String query, String fil1, String fil2, String fil3, int mode1,
			int mode2, int mode3, int fil4, int fil5, int fil6, int mode4, int mode5, int mode6) {
		Hashtable opMap = new Hashtable();
		Hashtable queryMap = new Hashtable();
		queryMap.put("result", "count");
		Hashtable filterMap = new Hashtable();
		// Filter numbers are dense over the filters actually present: with only query, fil2 and
		// mode5 set, they get keys "0", "1" and "2".
		int filterCount = 0;
		if (query != null) {
			addStringFilter(filterCount, "description", 1, query, filterMap);
			filterCount++;
		}
		if (fil1 != null) {
			addStringFilter(filterCount, "filter1", mode1, fil1, filterMap);
			filterCount++;
		}
		if (fil2 != null) {
			addStringFilter(filterCount, "filter2", mode2, fil2, filterMap);
			filterCount++;
		}
		if (fil3 != null) {
			// The postfix increment passes the current number and then advances it, the same as
			// the separate increments above.
			addStringFilter(filterCount++, "filter3", mode3, fil3, filterMap);
		}
		if (mode4 != 0) {
			addNumericFilter(filterCount++, "filter4", mode4, fil4, filterMap);
		}
		if (mode5 != 0) {
			addNumericFilter(filterCount++, "filter5", mode5, fil5, filterMap);
		}
		if (mode6 != 0) {
			// Last filter, so the counter needs no increment.
			addNumericFilter(filterCount, "filter6", mode6, fil6, filterMap);
		}
		// With no filters no "and" entry is added, and execute receives an empty op map.
		if (!filterMap.isEmpty()) {
			opMap.put("and", filterMap);
		}
		Object resultObject = execute(poolId, poolGroup, opMap, queryMap);
		// Any non-Long result, including the empty Hashtable that execute returns when no
		// master-data store exists, counts as 0.
		if (resultObject instanceof Long) {
			return ((Long) resultObject).longValue();
		}

		return (long) (0);
	}

	/**
	 * Looks the table up by namespace and opens it only when it is missing and autoCreate is set.
	 * Any exception becomes AppException 310 carrying the namespace.
	 */
	public DataContainerDao getDataTable() {
		try {
			if (this.cachedTable == null) {
				cachedTable = provider.getStoreInfo(namespace);
				if (cachedTable == null && autoCreate) {
					cachedTable = provider.openStream(namespace);
				}
			}
			return cachedTable;
		} catch (Exception e) {
			throw new AppException((short) 310, namespace, e, (byte) 3, new Integer(muid));
		}
	}

	/**
	 * Unlike getDataTable, a VariableDataAccess is built around whatever the lookup found, even
	 * null, and once built it is returned without a new lookup. Failures become AppException 330.
	 */
	public VariableDataAccess getGlobalVariables() {
		try {
			if (globalVariables == null) {
				VariableStore globalVariableStore = provider.findStore(namespace);
				if (globalVariableStore == null && autoCreate) {
					globalVariableStore = provider.openFile(namespace);
				}
				globalVariables = new VariableDataAccess(globalVariableStore, schema, handle, (byte) 2);
			}
			return globalVariables;
		} catch (Exception e) {
			throw new AppException((short) 330, namespace, e, (byte) 3, new Integer(muid));
		}
	}

	/**
	 * Cached namespaces return at once, and the synevel's own namespace goes to
	 * getGlobalVariables. Any other namespace is found or created like the global store and added
	 * to namespaceVariables. A null ns throws IllegalArgumentException, which the catch below
	 * turns into AppException 330 carrying this synevel's namespace rather than ns.
	 */
	public VariableDataAccess getNamespaceVariables(String ns) {
		try {
			if (ns == null) {
				throw new IllegalArgumentException("Wrong namespace specified - null");
			}
			if (namespaceVariables.containsKey(ns)) {
				return (VariableDataAccess) namespaceVariables.get(ns);
			}
			// The synevel's own namespace is routed to the global variables so that one store is
			// never opened twice under two caches.
			if (StringUtils2.areEqual(ns, namespace)) {
				return getGlobalVariables();
			}
			VariableStore globalVariableStore = provider.findStore(ns);
			if (globalVariableStore == null && autoCreate) {
				globalVariableStore = provider.openFile(ns);
			}
			VariableDataAccess nsVariables = new VariableDataAccess(globalVariableStore, schema, handle,
					(byte) 2);
			// Cached even when the store is null, so a namespace missing with autoCreate off stays
			// unresolved until close clears the cache.
			namespaceVariables.put(ns, nsVariables);
			return nsVariables;
		} catch (Exception e) {
			throw new AppException((short) 330, namespace, e, (byte) 3, new Integer(muid));
		}
	}

	/**
	 * Local variables are keyed by the synevel's muid rather than its name and use scope byte 1,
	 * while global and namespace variables use 2.
	 */
	public VariableDataAccess getLocalVariables() {
		try {
			if (localVariables == null) {
				VariableStore localVariableStore = provider.getRecordOwner(muid);
				if (localVariableStore == null && autoCreate) {
					localVariableStore = provider.openRecordFile(muid);
				}
				localVariables = new VariableDataAccess(localVariableStore, schema, handle,
						(byte) 1);
			}
			return localVariables;
		} catch (Exception e) {
			// Reported with the muid as the subject, since the local store has no name.
			throw new AppException((short) 331, new Integer(muid), e, (byte) 3);
		}
	}

	/**
	 * Returns the matching records of a pool and group as a table keyed by record key. A
	 * returnFilter of -1 yields whole records, 1 to 3 yield only that filter column per key, and
	 * any other value yields only description. order picks the sort column by its absolute value,
	 * from 1 for key through 8 for filter6, and sorts descending when negative; 0 or an
	 * out-of-range value adds no order entry.
	 */
	public Hashtable query(long poolId, String poolGroup, String query, String fil1, String fil2, String fil3, int offset,
			int limit, int returnFilter, int order, int mode1, int mode2, int mode3, int fil4, int fil5, int fil6,
			int mode4, int mode5, int mode6) {
		Hashtable opMap = new Hashtable();
		Hashtable queryMap = new Hashtable();
		switch (returnFilter) {
		case -1:
			queryMap.put("result", "all");
			break;
		case 1:
			queryMap.put("result", "filter1");
			break;
		case 2:
			queryMap.put("result", "filter2");
			break;
		case 3:
			queryMap.put("result", "filter3");
			break;
		default:
			queryMap.put("result", "description");
		}
		Hashtable orderMap = new Hashtable();
		// Example: order -3 gives absOrder 3 and "D", so orderMap is {filter1=D}.
		// Integer.MIN_VALUE stays negative under Math.abs and so falls to the default case.
		int absOrder = Math.abs(order);
		boolean valid = true;
		String oVal = order < 0 ? "D" : "A";
		switch (absOrder) {
		case 1:
			orderMap.put("key", oVal);
			break;
		case 2:
			orderMap.put("description", oVal);
			break;
		case 3:
			orderMap.put("filter1", oVal);
			break;
		case 4:
			orderMap.put("filter2", oVal);
			break;
		case 5:
			orderMap.put("filter3", oVal);
			break;
		case 6:
			orderMap.put("filter4", oVal);
			break;
		case 7:
			orderMap.put("filter5", oVal);
			break;
		case 8:
			orderMap.put("filter6", oVal);
			break;
		default:
			valid = false;
		}
		if (valid) {
			Hashtable tmpHash = new Hashtable();
			// The single sort column goes under "0" in a numbered table.
			tmpHash.put("0", orderMap);
			queryMap.put("order", tmpHash);
		}
		// Limit and offset are always passed as Long, even when zero.
		queryMap.put("limit", new Long(limit));
		queryMap.put("offset", new Long(offset));
		Hashtable filterMap = new Hashtable();
		int filterCount = 0;
		if (query != null) {
			addStringFilter(filterCount, "description", 1, query, filterMap);
			filterCount++;
		}
		if (fil1 != null) {
			addStringFilter(filterCount, "filter1", mode1, fil1, filterMap);
			filterCount++;
		}
		if (fil2 != null) {
			addStringFilter(filterCount, "filter2", mode2, fil2, filterMap);
			filterCount++;
		}
		if (fil3 != null) {
			addStringFilter(filterCount, "filter3", mode3, fil3, filterMap);
			filterCount++;
		}
		if (mode4 != 0) {
			addNumericFilter(filterCount, "filter4", mode4, fil4, filterMap);
			filterCount++;
		}
		if (mode5 != 0) {
			addNumericFilter(filterCount, "filter5", mode5, fil5, filterMap);
			filterCount++;
		}
		if (mode6 != 0) {
			addNumericFilter(filterCount, "filter6", mode6, fil6, filterMap);
		}
		if (!filterMap.isEmpty()) {
			opMap.put("and", filterMap);
		}
		// A result that is not a Hashtable makes this cast throw ClassCastException. With no
		// master-data store the result is an empty table, which skips the reduction below.
		Hashtable tableValues = (Hashtable) execute(poolId, poolGroup, opMap, queryMap);
		// Each record is replaced by the column that the result map asked for: with returnFilter
		// 2, {k1={description=a, filter2=x}} becomes {k1=x}.
		if (returnFilter != -1 && tableValues.size() > 0) {
			Hashtable tableValuesNew = new Hashtable();
			for (Enumeration values = tableValues.keys(); values.hasMoreElements();) {
				Object key = values.nextElement();
				Hashtable value = (Hashtable) tableValues.get(key);
				Object value2;
				switch (returnFilter) {
				case 1:
					value2 = value.get("filter1");
					break;
				case 2:
					value2 = value.get("filter2");
					break;
				case 3:
					value2 = value.get("filter3");
					break;
				default:
					value2 = value.get("description");
				}
				tableValuesNew.put(key, value2);
			}
			tableValues = tableValuesNew;
		}

		return tableValues;
	}

	/**
	 * Unpacks one master-data record and copies its fields into a map. Group and key always go in;
	 * the text filters, numeric filters and data go in only when non-null. If no resolver is found
	 * for the record, AppException 323 with the pool id goes to the error delegate and null is
	 * returned, which execute then leaves out of its result.
	 */
	public final Hashtable toHashtable(MasterdataCbo masterDataCBO) {
		if (masterDataCBO == null) {
			return null;
		}
		ActionResolver ep = ServiceManager.resolveCipher(masterDataCBO, null, session.keys);
		if (ep == null) {
			sink.reportException(new AppException((short) 323, masterDataCBO.toString(), null, (byte) 2,
					new Integer(muid), new Long(masterDataCBO.poolId), null));
			return null;
		}
		masterDataCBO.unpackData(handle, ep);
		Hashtable masterDataValues = new Hashtable();
		masterDataValues.put("group", masterDataCBO.poolGroup);
		masterDataValues.put("key", masterDataCBO.key);
		String value = masterDataCBO.description;
		if (value != null) {
			masterDataValues.put("description", value);
		}
		value = masterDataCBO.filter1;
		if (value != null) {
			masterDataValues.put("filter1", value);
		}
		value = masterDataCBO.filter2;
		if (value != null) {
			masterDataValues.put("filter2", value);
		}
		value = masterDataCBO.filter3;
		if (value != null) {
			masterDataValues.put("filter3", value);
		}
		Long nvalue = masterDataCBO.filter4;
		if (nvalue != null) {
			masterDataValues.put("filter4", nvalue);
		}
		nvalue = masterDataCBO.filter5;
		if (nvalue != null) {
			masterDataValues.put("filter5", nvalue);
		}
		nvalue = masterDataCBO.filter6;
		if (nvalue != null) {
			masterDataValues.put("filter6", nvalue);
		}
		Object obj = masterDataCBO.dataObject;
		if (obj != null) {
			masterDataValues.put("data", obj);
		}
		return masterDataValues;
	}

	/**
	 * Runs one query against the master-data store and returns an empty Hashtable when there is no
	 * store. When options.fetchAll is set, each returned record is turned into a map by
	 * toHashtable, and records it rejects are dropped. Otherwise the store's result, such as a
	 * count, is returned as is. Any failure becomes AppException 322 naming the pool as
	 * "poolId/poolGroup".
	 */
	public Object execute(long poolId, String poolGroup, Hashtable opMap, Hashtable queryMap) {
		try {
			MasterdataStore masterdataStore = provider.getStoreStatus();
			if (masterdataStore == null) {
				return new Hashtable();
			}
			Variable query = new Variable(opMap);
			QueryOptions options = new QueryOptions(queryMap);
			Object elements = masterdataStore.query(poolId, poolGroup, query, options);
			if (options.fetchAll) {
				Hashtable retTable = new Hashtable();
				Hashtable tmpHash = (Hashtable) elements;
				for (Enumeration keys = tmpHash.keys(); keys.hasMoreElements();) {
					String key = (String) keys.nextElement();
					Hashtable entry = toHashtable((MasterdataCbo) tmpHash.get(key));
					if (entry != null) {
						retTable.put(key, entry);
					}
				}
				elements = retTable;
			}

			return elements;
		} catch (Exception e) {
			throw new AppException((short) 322, poolId + "/" + poolGroup, e, (byte) 3, new Integer(muid));
		}
	}

	/**
	 * Lists both variable accesses, muid and namespace; the table and the namespace cache are left
	 * out.
	 */
	@Override
	public String toString() {
		return FormatHelper.build(new StringBuilder("MELDataAccessManager=[_globalVariableDataaccess=")
				.append(globalVariables).append(", _localVariableDataaccess=").append(localVariables)
				.append(", _muid=").append(muid).append(", _namespace="), namespace, "]");
	}
}

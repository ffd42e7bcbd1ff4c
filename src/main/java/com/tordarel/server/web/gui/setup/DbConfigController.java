/*
 * Backs a setup page where the user picks a database type and a JDBC or JNDI connection, tests it,
 * and saves it as properties of the configuration category returned by getType(). init and reload
 * fill the editable fields from the boot-time properties. The page edits them through the getters
 * and setters, and onDatabaseChanged and onValueChange mark the category as having unsaved
 * changes. validate opens a real connection and closes it, and storeConfiguration hands the built
 * properties to the SetupController. Three static maps keyed by DBType supply each type's dialect
 * class, driver class and example URL, and loadConfiguration reverses two of them to recover the
 * selected type. Subclasses supply the offered types and the JNDI validation.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.commons.Comparators;
import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.ContainerInfoProvider.ContainerType;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationService;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.datasource.DbConfiguration;
import com.tordarel.server.datasource.DbConfiguration.ConnectionParam;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.jndi.JndiConfigurationSelector;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.hibernate.dialect.Dialect;
import org.jetel.util.string.UnicodeBlanks;

/**
 * This bean is used for setting up database connection.
 * Supported database types and connection methods are defined in subclasses.
 *
 */
public abstract class DbConfigController extends BaseController implements SetupPage {

	private static final long serialVersion = 1L;

	//known messages
	protected static final String selectDatabaseMsg = "MSG_SELECT_DATABASE";
	protected static final String enterJndiNameMsg = "MSG_ENTER_JNDI_NAME";
	protected static final String jndiWrongDatabaseMsg = "MSG_JNDI_WRONG_DATABASE_SELECTED";
	protected static final String jndiWrongMssqlMsg = "MSG_JNDI_WRONG_MSSQL_SELECTED";
	protected static final String jndiWrongMssqlJtdsMsg = "MSG_JNDI_WRONG_MSSQL_JTDS_SELECTED";
	protected static final String cannotCreateDialectMsg = "MSG_CANNOT_CREATE_DIALECT";
	protected static final String dbConnectionEstablishedMsg = "MSG_DB_CONNECTION_ESTABLISHED";
	protected static final String dbErrorOccurredMsg = "MSG_DB_ERROR_OCCURRED";
	protected static final String jndiErrorOccurredMsg = "MSG_JNDI_ERROR_OCCURRED";
	private static final String enterJdbcUrlMsg = "MSG_ENTER_JDBC_URL";
	private static final String couldNotConnectDbMsg = "MSG_COULD_NOT_CONNECT_DB";
	private static final String jdbcDriverNotFoundMsg = "MSG_JDBC_DRIVER_NOT_FOUND";
	/**
	 * Ends with an underscore because checkDriverAvailable appends the container type's enum name
	 * to it, so a container constant FOO gives the key MSG_ADD_DRIVER_TO_CLASSPATH_FOO.
	 */
	private static final String addDriverToClasspathMsg = "MSG_ADD_DRIVER_TO_CLASSPATH_";
	private static final String jdbcDriverWrongTypeMsg = "MSG_JDBC_DRIVER_WRONG_TYPE";
	private static final String jdbcDriverInstantiationErrorMsg = "MSG_JDBC_DRIVER_INSTANTIATION_ERROR";
	private static final String jndiObjectNotDatasourceMsg = "MSG_JNDI_OBJECT_NOT_DATASOURCE";
	private static final String labelJdbcMsg = "MSG_LABEL_JDBC";
	private static final String labelJndiMsg = "MSG_LABEL_JNDI";

	/**
	 * Returned by getViewPath so the setup controller can include this page's markup.
	 */
	private static final String dbPageViewPath = "/WEB-INF/gui_includes/setup/pages/db_page.xml";

	/**
	 * Supported database types. Used for selection box value.
	 *
	 */
	public enum DBType {

		/**
		 * Each pattern is searched with find() and ignores case, so it can match anywhere in the
		 * product name. One product name can satisfy more than one type: a name containing both
		 * db2 and 400 matches DB2 and DB2_400, and MSSQL and MSSQL_JTDS share the same pattern.
		 */
		DB2( "IBM DB2", ".*db2.*"), DB2_400("IBM DB2/400", ".*db2.*400.*"), DERBY( "Derby", ".*derby.*"), ORACLE( "Oracle", ".*oracle.*"), MSSQL( "MS SQL Server", ".*sql server.*"), MSSQL_JTDS( "MS SQL Server (jTDS)", ".*sql server.*"), MYSQL( "MySQL", ".*mysql.*"), POSTGRESQL( "PostgreSQL", ".*postgresql.*");

		private DBType( String label, String productNamePattern) {
			this.label = label;
			this.productNamePattern = productNamePattern;
		}

		private final String label;
		private final String productNamePattern;

		public String getLabel() {
			return label;
		}

		/**
		 * Compiles the pattern on every call and returns true when any part of productName matches
		 * it.
		 */
		public boolean isCorrectProductName( String productName) {
			return Pattern.compile( productNamePattern, Pattern.CASE_INSENSITIVE).matcher( productName).find();
		}
	}

	/**
	 * Possible connection methods.
	 */
	public enum DBConnectionType {
		/**
		 * JDBC connects through a driver class and URL held in this bean. JNDI looks up a
		 * DataSource under jndiName.
		 */
		JDBC, JNDI;
	}

	/**
	 * These are HashMaps, so iterating them in loadConfiguration has no fixed order. MSSQL and
	 * MSSQL_JTDS map to the same dialect string, so a reverse lookup by dialect may return either
	 * of them.
	 */
	static final Map<DBType, String> dialectByType = new HashMap<DBType, String>();
	static final Map<DBType, String> driverByType = new HashMap<DBType, String>();
	static final Map<DBType, String> urlTemplateByType = new HashMap<DBType, String>();

	//build maps of dialect, driver class and URL template for each database type
	static {
		dialectByType.put( DBType.ORACLE, "org.hibernate.dialect.Oracle12cDialect");
		dialectByType.put( DBType.DB2, "org.hibernate.dialect.DB2Dialect");
		dialectByType.put( DBType.DB2_400, "org.hibernate.dialect.DB2400Dialect");
		dialectByType.put( DBType.MSSQL, "org.hibernate.dialect.SQLServerDialect");
		dialectByType.put( DBType.MSSQL_JTDS, "org.hibernate.dialect.SQLServerDialect");
		dialectByType.put( DBType.POSTGRESQL, "org.hibernate.dialect.PostgreSQLDialect");
		dialectByType.put( DBType.MYSQL, "org.hibernate.dialect.MySQLDialect");
		dialectByType.put( DBType.DERBY, "com.tordarel.server.dbschema.DerbyTableIdDialect");
		driverByType.put( DBType.ORACLE, "oracle.jdbc.OracleDriver");
		driverByType.put( DBType.DB2, "com.ibm.db2.jcc.DB2Driver");
		driverByType.put( DBType.DB2_400, "com.ibm.as400.access.AS400JDBCDriver");
		driverByType.put( DBType.MSSQL, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		driverByType.put( DBType.MSSQL_JTDS, "net.sourceforge.jtds.jdbc.Driver");
		driverByType.put( DBType.POSTGRESQL, "org.postgresql.Driver");
		driverByType.put( DBType.MYSQL, "com.mysql.cj.jdbc.Driver");
		driverByType.put( DBType.DERBY, "org.apache.derby.jdbc.EmbeddedDriver");
		urlTemplateByType.put( DBType.ORACLE, "jdbc:oracle:thin:@host:1521:dbname");
		urlTemplateByType.put( DBType.DB2, "jdbc:db2://host:50000/dbname");
		urlTemplateByType.put( DBType.DB2_400, "jdbc:as400://HOST/DBNAME;");
		urlTemplateByType.put( DBType.MSSQL, "jdbc:microsoft:sqlserver://HOST:1433;DatabaseName=DBNAME");
		urlTemplateByType.put( DBType.MSSQL_JTDS, "jdbc:jtds:sqlserver://HOST:1433/dbname;instance=INSTANCENAME");
		urlTemplateByType.put( DBType.POSTGRESQL, "jdbc:postgresql://host:5432/dbname");
		urlTemplateByType.put( DBType.MYSQL, "jdbc:mysql://host:3306/dbname");
		urlTemplateByType.put( DBType.DERBY, "jdbc:derby:databases/cloverDb102;create=true");
		
	}

	/**
	 * Not serialized with the bean. configuration supplies the boot-time property map, and
	 * configurationManager supplies the DbConfiguration category that maps each ConnectionParam to
	 * its property key.
	 */
	protected transient ServerConfiguration configuration;
	protected transient ConfigurationService configurationManager;

	/**
	 * Tracks the pending (unsaved) flag per category and performs the actual update of the stored
	 * settings.
	 */
	protected SetupController setupController;

	protected ContainerInfoProvider containerInfoProvider;
	
	// JNDI selection pop-up
	protected JndiConfigurationSelector jndiSelectionBean;

	/**
	 * A null connectionType matches neither branch anywhere: validate returns true,
	 * buildConnectionProperties returns an empty list and getConnection returns null.
	 * loadConfiguration sets it to null when the stored JDBC driver is the DERBY driver.
	 */
	protected DBConnectionType connectionType;
	protected DBType database;

	protected String url;
	/**
	 * A blank userName or password is left out of the driver properties in openJdbcConnection.
	 */
	protected String userName;
	protected String password;
	
	protected String jndiName;

	public void init() {
		loadBootConfiguration();
	}
	
	// JNDI dialog
	
	public String openJndiSelector() {
		// The selector is prepared first, and the current jndiName is then preselected so the
		// dialog opens on it. Returning null keeps JSF on the current view.
		jndiSelectionBean.prepare();
		jndiSelectionBean.setSelectedName( jndiName);
		return null;
	}
	
	public String datasourceSelected() {
		String path = jndiSelectionBean.getSelection().getPath();
		// Only a different path marks the category pending. Re-selecting the current name changes
		// nothing.
		if ( !path.equals( jndiName)) {
			setJndiName( path);
			setupController.markCategoryPending( getType());
		}
		return null;
	}

	public String validateConnection() {
		List<Message> messages = new ArrayList<Message>();
		// Runs the full check with a success message requested, so a JDBC setup actually connects.
		// Every result, errors included, goes to the page.
		validate( true, messages);

		Collections.sort( messages, new Comparator<Message>() {

			@Override
			public int compare( Message o1, Message o2) {
				// The arguments are swapped, which sorts messages in reverse MessageType order.
				// Collections.sort is stable, so messages of equal type keep the order validate
				// added them in.
				return Comparators.nullSafeCompare( o2.getType(), o1.getType());
			}
		});
		messagesBean.addMessages( messages);

		return null;
	}

	public String reload() {
		// Re-reading the boot configuration discards any edits on the page, and clearing the
		// pending flag marks the category as unchanged.
		reloadConfiguration( true);
		return null;
	}
	
	@Override
	public void reloadSettings() {
		reloadConfiguration( false);
	}

	private void reloadConfiguration( boolean displayMessages) {
		loadBootConfiguration();

		setupController.clearCategoryPending( getType());
	}

	public String save() {
		List<Message> messages = new ArrayList<Message>();
		// No success message is requested, but a JDBC setup still opens and closes a connection
		// before anything is stored. On failure the request attribute invalidPage lets the view
		// show the page as invalid, and nothing is stored.
		if ( validate( false, messages)) {
			storeConfiguration();

		} else {
			FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put( "invalidPage", Boolean.TRUE);
			messagesBean.addMessages( messages);
		}
		return null;
	}

	public String saveForce() {
		// Skips validate entirely, so settings that cannot connect can still be stored.
		storeConfiguration();
		return null;
	}

	private void storeConfiguration() {
		// The page stays marked as changed when updateCategory reports failure.
		if ( setupController.updateCategory( getType(), buildConnectionProperties())) {
			setupController.clearCategoryPending( getType());
		}
	}

	private boolean validate( boolean displaySuccessMessage, List<Message> messages) {
		boolean ret = true;
		// The branch is chosen by connectionType. A null type skips both branches and counts as
		// valid.
		if ( DBConnectionType.JDBC == connectionType) {
			ret = validateJdbcSettings( displaySuccessMessage, messages);
		} else if ( DBConnectionType.JNDI == connectionType) {
			ret = validateSettings( displaySuccessMessage, messages);
		}

		return ret;
	}

	/**
	 * Exceptions on close are swallowed so cleanup in a finally block never replaces the real
	 * outcome. A null argument is a no-op, which lets callers close resources that were never
	 * opened.
	 */
	protected void closeConnection( Connection conn) {
		if ( conn != null) {
			try {
				conn.close();
			} catch ( SQLException e) {
				// ignore
			}
		}
	}

	private void closeResultSet( ResultSet rs) {
		if ( rs != null) {
			try {
				rs.close();
			} catch ( SQLException e) {
				// ignore
			}
		}
	}

	private void closeStatement( Statement st) {
		if ( st != null) {
			try {
				st.close();
			} catch ( SQLException e) {
				// ignore
			}
		}
	}

	private List<CommentedProperty> buildConnectionProperties() {
		// Property keys come from the category object, so the same bean can write different
		// categories. A null dialect key means the category has no dialect property, and it is
		// then omitted.
		DbConfiguration config = (DbConfiguration) configurationManager.getCategory( getType());
		List<CommentedProperty> ret = new ArrayList<CommentedProperty>();

		if ( connectionType == DBConnectionType.JDBC) {
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.DATASOURCE_TYPE), "JDBC"));
			// The driver and dialect values are looked up from database. With database null,
			// HashMap.get returns null, so null values are stored.
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.DRIVER_NAME), driverByType.get( database)));
			String dialectKey = config.getParamKey( ConnectionParam.DIALECT);
			if ( dialectKey != null) {
				ret.add( new CommentedProperty( dialectKey, dialectByType.get( database)));
			}
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.URL), url));
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.USERNAME), userName));
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.PASSWORD), password));
		} else if ( connectionType == DBConnectionType.JNDI) {
			// A JNDI setup stores no URL or credentials, only the name and, when the category has
			// a key for it, the dialect that identifies the database type.
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.DATASOURCE_TYPE), "JNDI"));
			ret.add( new CommentedProperty( config.getParamKey( ConnectionParam.DATASOURCE_JNDI_NAME), jndiName));
			String dialectKey = config.getParamKey( ConnectionParam.DIALECT);
			if ( dialectKey != null) {
				ret.add( new CommentedProperty( dialectKey, dialectByType.get( database)));
			}
		}
		return ret;
	}

	private void loadConfiguration( Map<String, String> properties) {
		DbConfiguration config = (DbConfiguration) configurationManager.getCategory( getType());
		// A datasource type other than JDBC or JNDI, including a missing one, leaves every field
		// as it was.
		String datasourceType = properties.get( config.getParamKey( ConnectionParam.DATASOURCE_TYPE));
		if ( "JDBC".equals( datasourceType)) {
			String driverName = properties.get( config.getParamKey( ConnectionParam.DRIVER_NAME));
			// A stored DERBY driver is not shown as a JDBC setup. connectionType becomes null and
			// the other fields keep their previous values.
			if ( !driverByType.get( DBType.DERBY).equals( driverName)) {
				setConnectionType( DBConnectionType.JDBC);
				// Cleared before the reverse lookup so that an unknown driver class leaves
				// database null rather than the previously selected type.
				setDatabase( null);
				for ( Map.Entry<DBType, String> entry : driverByType.entrySet()) {
					if ( entry.getValue().equals( driverName)) {
						setDatabase( entry.getKey());
						break;
					}
				}
				setUrl( properties.get( config.getParamKey( ConnectionParam.URL)));
				setUserName( properties.get( config.getParamKey( ConnectionParam.USERNAME)));
				setPassword( properties.get( config.getParamKey( ConnectionParam.PASSWORD)));
			} else {
				setConnectionType( null);
			}
		} else if ( "JNDI".equals( datasourceType)) {
			setConnectionType( DBConnectionType.JNDI);
			setJndiName( properties.get( config.getParamKey( ConnectionParam.DATASOURCE_JNDI_NAME)));
			// Without a dialect key the database field is left untouched. Otherwise it is
			// recovered from the dialect class name, with the same reset-then-search pattern as
			// the JDBC branch.
			String dialectKey = config.getParamKey( ConnectionParam.DIALECT);
			if ( dialectKey != null) {
				String dialect = properties.get( dialectKey);
				setDatabase( null);
				for ( Map.Entry<DBType, String> entry : dialectByType.entrySet()) {
					if ( entry.getValue().equals( dialect)) {
						setDatabase( entry.getKey());
						break;
					}
				}
			}
		}

	}

	@Override
	public String getViewPath() {
		return dbPageViewPath;
	}

	private void loadBootConfiguration() {
		loadConfiguration( configuration.getBootTimeProperties());
	}

	/**
	 * Gets connection to database.
	 */
	private Connection getConnection() throws Exception {
		List<Message> messages = new ArrayList<Message>();
		// Returns null when connectionType is null. Exceptions from opening the connection
		// propagate to getNodeIds.
		if ( DBConnectionType.JDBC == connectionType) {
			return openJdbcConnection();
		} else if ( DBConnectionType.JNDI == connectionType){
			return openJndiConnection( messages);
		}
		return null;
	}

	/**
	 * Performs validation of JNDI connection parameters.
	 * 
	 * @param displaySuccessMessages indicates if a success message should be displayed when the connection to the database is successfully established
	 * 
	 * @return true iff there are no validation errors
	 */
	protected abstract boolean validateSettings( boolean displaySuccessMessages, List<Message> messages);

	//implementation of public methods
	public void onDatabaseChanged( AjaxBehaviorEvent event) {
		// The driver is checked only for a chosen type, but the category is marked pending even
		// when the selection was cleared to null.
		if ( database != null) {
			checkDriverAvailable( database);
		}
		setupController.markCategoryPending( getType());
	}

	/**
	 * Tries to load JDBC driver of the given database type
	 * if it is not successful appropriate message is added to messagesBean
	 * 
	 * @param type type of a database
	 */
	private void checkDriverAvailable( DBType type) {
		try {
			// Loads and initializes the driver class only to prove it is on the classpath. A
			// missing class adds an error plus a container-specific hint. Other exceptions add
			// just the error.
			Class.forName( driverByType.get( type));
		} catch ( ClassNotFoundException e) {
			messagesBean.addMessage( Message.createKeyMsg( MessageType.error, jdbcDriverNotFoundMsg, e));
			ContainerType container = containerInfoProvider.getContainer();
			messagesBean.addMessage( Message.createKeyMsg( MessageType.info, addDriverToClasspathMsg + container.name()));
		} catch ( Exception e) {
			messagesBean.addMessage( Message.createKeyMsg( MessageType.error, jdbcDriverNotFoundMsg, e));
		}
	}

	private boolean validateJdbcSettings( boolean displaySuccessMessages, List<Message> messages) {
		try {
			// The checks run in order (type chosen, dialect instantiable, URL non-blank,
			// connection opened), and the first failure returns false. At most one error is added
			// for the failing step.
			if ( database == null) {
				messages.add( Message.createKeyMsg( MessageType.error, selectDatabaseMsg));
				return false;
			}
			Dialect dialect = createDialect();
			if ( dialect == null) {
				messages.add( Message.createKeyMsg( MessageType.error, cannotCreateDialectMsg));
				return false;
			}
			if ( UnicodeBlanks.isBlank( url)) {
				messages.add( Message.createKeyMsg( MessageType.error, enterJdbcUrlMsg));
				return false;
			}
			// A JDBC driver returns null instead of throwing when the URL is not one it handles,
			// for example a URL with another driver's prefix. That null ends in the
			// couldNotConnect error below.
			Connection conn = openJdbcConnection();
			if ( conn != null) {
				try {
					if ( displaySuccessMessages) {
						// Product name and version come from the live connection's metadata. If
						// reading them throws SQLException, the finally block still closes the
						// connection and the catch below turns it into a couldNotConnect error.
						messages.add( Message.createKeyMsg( MessageType.info, dbConnectionEstablishedMsg).addParam( conn.getMetaData().getDatabaseProductName()).addParam( conn.getMetaData().getDatabaseProductVersion()));
					}
				} finally {
					closeConnection( conn);
				}
				return true;
			} else {
				messages.add( Message.createKeyMsg( MessageType.error, couldNotConnectDbMsg));
			}
		} catch ( ClassNotFoundException e) {
			messages.add( Message.createKeyMsg( MessageType.error, jdbcDriverNotFoundMsg, e));
		} catch ( ClassCastException e) {
			// Raised by the cast in openJdbcConnection when the mapped driver class does not
			// implement java.sql.Driver.
			messages.add( Message.createKeyMsg( MessageType.error, jdbcDriverWrongTypeMsg, e));
		} catch ( SQLException e) {
			messages.add( Message.createKeyMsg( MessageType.error, couldNotConnectDbMsg, e));
		} catch ( IllegalAccessException | InstantiationException e) {
			messages.add( Message.createKeyMsg( MessageType.error, jdbcDriverInstantiationErrorMsg, e));
		}
		return false;
	}

	protected Dialect createDialect() {
		try {
			// Any failure gives null, including database being null: dialectByType.get(null)
			// returns null and Class.forName(null) throws NullPointerException, which is caught
			// here.
			return (Dialect) Class.forName( dialectByType.get( database)).newInstance();
		} catch ( Exception e) {
			return null;
		}
	}

	private Connection openJdbcConnection() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		// Returns null for an unselected type. getConnection reaches this without the null check
		// that validateJdbcSettings makes first.
		if ( database == null) {
			return null;
		}
		// A fresh driver instance connects directly, without going through DriverManager. user and
		// password are the standard JDBC connection property names.
		Driver driver = (Driver) Class.forName( driverByType.get( database)).newInstance();
		Properties props = new Properties();
		if ( !UnicodeBlanks.isBlank( userName)) {
			props.put( "user", userName);
		}
		if ( !UnicodeBlanks.isBlank( password)) {
			props.put( "password", password);
		}

		return driver.connect( url, props);
	}

	protected Connection openJndiConnection( List<Message> messages) throws NamingException, SQLException {
		// Prepares the selector once if it has no context yet. If there is still none, the method
		// returns null without adding a message.
		Context context = jndiSelectionBean.getCurrentContext();
		if ( context == null) {
			jndiSelectionBean.prepare();
			context = jndiSelectionBean.getCurrentContext();
		}
		
		if ( context == null) {
			return null;
		}
		
		// A NamingException from the lookup propagates to the caller. Any object that is not a
		// DataSource yields an error message and null.
		Object datasourceCandidate = context.lookup( jndiName);
		if ( datasourceCandidate == null || !( datasourceCandidate instanceof DataSource)) {
			messages.add( Message.createKeyMsg( MessageType.error, jndiObjectNotDatasourceMsg));
			return null;
		}
		
		DataSource ds = (DataSource) datasourceCandidate;

		return ds.getConnection();
	}
	
	/**
	 * Queries the given database and returns ids of nodes
	 * **/
	@SuppressFBWarnings( "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
	public List<String> getNodeIds( boolean returnClusterDisabled) {
		// All three start as null so the finally block can close whatever was opened before an
		// early return or exception.
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			if ( conn == null) {
				return Collections.emptyList();
			}

			Dialect dialect = createDialect();
			if ( dialect == null) {
				messagesBean.addMessage( Message.createKeyMsg( MessageType.error, cannotCreateDialectMsg));
				return Collections.emptyList();
			}
			// Turned on so the single query runs outside any open transaction on a connection that
			// may come from a JNDI pool.
			conn.setAutoCommit( true);
			st = conn.createStatement();
			// The query is built from fixed text plus the dialect's boolean literal. For example,
			// returnClusterDisabled true selects nodes whose cluster_enabled equals the dialect's
			// rendering of false.
			String query = "select distinct nr.node_id from node_run nr where ";
			if ( returnClusterDisabled) {
				query = query + " nr.cluster_enabled = " + dialect.toBooleanValueString( false);
			} else {
				query = query + " nr.cluster_enabled = " + dialect.toBooleanValueString( true);
			}
			rs = st.executeQuery( query);
			List<String> ret = new ArrayList<String>();
			while ( rs.next()) {
				ret.add( rs.getString( 1));
			}
			// Each row's first column is one distinct node id. No rows gives an empty, modifiable
			// list.
			return ret;
		} catch ( SQLException e) {
			// return empty list of node ids
        } catch ( Exception e) {
			messagesBean.addMessage( Message.createKeyMsg( MessageType.error, dbErrorOccurredMsg, e));
		} finally {
			closeStatement( st);
			closeResultSet( rs);
			closeConnection( conn);
		}
		return Collections.emptyList();
	}

    public void onValueChange(ValueChangeEvent event) {
    	// GuiUtils decides whether the old and new values really differ, so re-entering the same
    	// value does not mark the page pending.
    	if (GuiUtils.isActualChange( event)) {
    		setupController.markCategoryPending( getType());
    	}
    }

	/**
	 * Lists possible database types.
	 */
	public abstract List<DBType> getDBTypes();

	public List<SelectItem> getDatabases() {
		List<SelectItem> ret = new ArrayList<SelectItem>();
		for ( DBType type : getDBTypes()) {
			// DERBY and MSSQL_JTDS are never offered, even when getDBTypes lists them. A type
			// restored as one of these has no matching item in the box.
			if ( type != DBType.DERBY && type != DBType.MSSQL_JTDS) {
				ret.add( new SelectItem( type, type.getLabel()));
			}
		}

		return ret;
	}

	public List<SelectItem> getUrls() {
		if ( database != null) {
			// Offers the selected type's URL template as the single suggestion, and no suggestion
			// while no type is chosen.
			return Collections.singletonList( new SelectItem( urlTemplateByType.get( database)));
		}
		return Collections.emptyList();
	}

	public List<SelectItem> getConnectionTypes() {
		List<SelectItem> ret = new ArrayList<SelectItem>();
		// The labels are message keys resolved by formatMessage, and the item values are the enum
		// constants bound to connectionType.
		ret.add( new SelectItem( DBConnectionType.JDBC, formatMessage( labelJdbcMsg)));
		ret.add( new SelectItem( DBConnectionType.JNDI, formatMessage( labelJndiMsg)));

		return ret;
	}

	public DBConnectionType getConnectionType() {
		return this.connectionType;
	}

	public void setConnectionType( DBConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl( String url) {
		this.url = url;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName( String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword( String password) {
		this.password = password;
	}

	public DBType getDatabase() {
		return this.database;
	}

	public void setDatabase( DBType database) {
		this.database = database;
	}

	public String getJndiName() {
		return this.jndiName;
	}

	public void setJndiName( String jndiName) {
		this.jndiName = jndiName;
	}

	@Resource
	public void setSetupController( SetupController setupController) {
		this.setupController = setupController;
	}

	@Resource
	public void setContainerInfoProvider( ContainerInfoProvider containerInfoProvider) {
		this.containerInfoProvider = containerInfoProvider;
	}

	@Resource
	public void setCloverConfiguration( ServerConfiguration cloverConfiguration) {
		this.configuration = cloverConfiguration;
	}
	
	/**
	 * Injected by the resource name jndiSelector. It supplies the naming context that
	 * openJndiConnection looks names up in.
	 */
	@Resource ( name = "jndiSelector")
	public void setJndiSelectionBean( JndiConfigurationSelector jndiSelectionBean) {
		this.jndiSelectionBean = jndiSelectionBean;
	}

	public JndiConfigurationSelector getJndiSelectionBean() {
		return jndiSelectionBean;
	}

	@Resource
	public void setConfigurationManager( ConfigurationService configurationManager) {
		this.configurationManager = configurationManager;
	}

}

package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Merges limited results from local SQL, QR devices and remote peers into one result. SYUI is the
 * unique field passed to the merge.
 */
public class ArchivesResult extends TextFileResult implements Limited {

	String m_peer;

	boolean m_isComplete;

	private static String [] m_uniqueFields = {"SYUI"};
	static final IMTypeRSRC m_sources = new IMTypeRSRC();

	public ArchivesResult(TableDescriptor tableDescriptor, String peer) throws IMException
	{
		super(tableDescriptor);
		m_peer = peer;
		m_isComplete = false;

		// Cleanup is off for this constructor. The flag is handed on to the local QRResults that
		// collect creates.
		m_cleanupOnClose = false;

		//
		// verify required field manager
		//	for now the only one is an ArchivesFieldManager
		//
		if ( ! (m_fieldManager instanceof ArchivesFieldManager))
		{
			throw new IMException("ArchivesResult requires ArchivesFieldManager to be assigned!!");
		}

		// Runs only after the field manager check, so object setup never starts for a non-archives
		// manager.
		objectInit();
		DEBUG("ArchivesResult::ArchivesResult objectInit() returned");

	}

	public ArchivesResult(ArchivesFieldManager fieldManager, TableParams tableParams, String [] requiredFields, boolean cleanup)
	{
		super(fieldManager, tableParams, requiredFields);
		m_peer = null;

		m_isComplete = false;


		m_cleanupOnClose = cleanup;

		DEBUG("ArchivesResult::ArchivesResult(fieldManager, tableParams, requiredFields)");

		objectInit();

	}

	public boolean isComplete()
	{
		return m_isComplete;
	}

	public int getLimit()
	{
		return -1;
	}

	protected boolean checkTextFile()
	{
		// A cached text file is reused only if its stored filters and sort still match the current
		// table parameters.
		return super.checkTextFile() &&
			isFilteredCorrectly() &&
			isSortedCorrectly();
	}

	/**
	 *
	 *	@see TextFileResult
	 */
	protected boolean createTextFile()
	{

		// Reset first so that a failed collect leaves the result marked incomplete.
		m_isComplete = false;
		DEBUG("ArchivesResult::createTextFile()");

		//
		// create a merge result here to compose the output from limited results
		//
		LimitedMergeResult mergeResult = collect();
		if ( mergeResult == null )
		{
			DEBUG("ArchivesResult::createTextFile() mergeResult is null");
			// A null from collect means every error was already logged. Returning false signals
			// that no text file was produced.
			return false;
		}

		Vector<String []> rows = new Vector<String []>();
		String [] row;

		while (mergeResult.next())
		{
			// Row columns follow the order of m_fields.
			row = new String[m_fields.length];

			for (int j = 0; j < m_fields.length; j++)
			{
				row[j] = mergeResult.getValue(m_fields[j]);
			}

			rows.add(row);
		}

		// Completeness must be read from the merge result before it is closed.
		m_isComplete = mergeResult.isComplete();

		DEBUG("MergeResult::DEBUG: \n" + mergeResult.getDebug());

		mergeResult.close();

		//
		// convert rows vector and metaData to arrays
		//
		m_content = rows.toArray( new String [][]{} );
		// Stored as "true" or "false" so that readContent can restore it with "true".equals.
		m_metaData.setMetaValue("IsComplete", ""+m_isComplete);
		m_metaData.setFields(m_fields);
		if ( null != m_tableParams.getSort() )
			m_metaData.setSorts(m_tableParams.getSort());
		if ( null != m_tableParams.getFilters() )
			m_metaData.setFilters(m_tableParams.getFilters());

		writeContent();

		return true;

	}

	/**
		@see TextFileResult
	 */
	protected void readContent()
	{

		super.readContent();
		if (m_metaData != null)
		{
			// A cached file without an IsComplete value is treated as incomplete.
			m_isComplete = "true".equals(m_metaData.getMetaValue("IsComplete"));
		}

	}

	/**
		@see Result
	 */
	//
	// no file writing/reading - compose result as we are writing
	//
	public void writeFor(Writer out)
		throws IOException
	{
		LimitedMergeResult mergeResult;

		mergeResult = collect();

		if (mergeResult == null)
		{
			// When collection fails, nothing is written, not even the ISCOMPLETE header.
			return;
		}

		try
		{
			String fields[] = getFields(m_tableParams.getFields());
			String value;

			// The ISCOMPLETE header is written after the first next() call. With no records the
			// output is that header alone. Each record is one line of "&FIELD=value" pairs with
			// URL-encoded values.
			boolean anyRecords = mergeResult.next();

			out.write("&ISCOMPLETE=" + mergeResult.isComplete() + "\n");

			for ( ;anyRecords;)
			{
				for (int j = 0; j < fields.length; j++)
				{
					value = mergeResult.getValue(fields[j]);

					out.write("&" + fields[j] + "=" + Helper.URLEncode(value));
				}
				out.write("\n");

				anyRecords = mergeResult.next();
			}

			DEBUG(mergeResult.getDebug());
		}
		finally
		{
			// The merge result is closed even if writing throws.
			mergeResult.close();
		}

	}

	// used by collect when DotcomConfig object is null
	//	adds a QRResult for every device supporting a P server without asking the TARGET table
	LimitedMergeResult collectWithoutDotcomConfig() throws SQLException
	{
		DEBUG("ArchivesResult::collectWithoutDotcomConfig()");

		Vector<LimitedResult> results = new Vector<LimitedResult>();
		DeviceConfig deviceCfg = null;

		ArchivesFieldManager.MODE 	mode 		= ((ArchivesFieldManager) m_fieldManager).getMode();
		DeviceConfig				deviceConfig;
		int							limit;

		if (mode != ArchivesFieldManager.MODE.QR_ARCHIVES)
		{
		}

		// Every mode except EP_ARCHIVES queries the QR_P devices. AUTORETRIEVES narrows this to
		// devices listed for both ARtv and QR_P, by joining the service table with itself on
		// DEVICE.
		if (mode != ArchivesFieldManager.MODE.EP_ARCHIVES)
		{
			String dqrQuery = null;
			//	if mode is AUTORETRIEVES only take the devices
			//	that support both the ARtv and the QR_P service
			if (mode == ArchivesFieldManager.MODE.AUTORETRIEVES)
			{
				dqrQuery = "select distinct a.DEVICE as DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " as a, " +
								IMEnvBase.getEnv("DEVSERVTBL") + " as b where a.SERVICE='ARtv' AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'";
			}
			else
				dqrQuery = "select distinct DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where SERVICE='QR_P'";
			PreparedStatement dqrStmt = IMEnv.getDB().prepareStatement(dqrQuery);

			try
			{
				ResultSet dqrRs = dqrStmt.executeQuery();
				while (dqrRs.next())
				{
					String device = dqrRs.getString("DEVICE");
					deviceCfg = new DeviceConfig(device);


					// Max of # files - if DEVICE has none LIMIT property
					//	getLimit returns if any or returns its default.
					limit = deviceCfg.getQueryRetrieveLimit();

					QRResult qr = new  QRResult(m_fieldManager, m_tableParams, m_requiredFields, device, limit);
					results.add(qr);
				}
			}
			finally
			{
				dqrStmt.close();
			}
		}


		// configure a list of remote devices
		// e.g. when multiplexer is pointed back to itself.
		String query = null;
		PreparedStatement stmt =null;

		// The ID placeholder is appended only when m_peer is set, so parameter 1 is bound only in
		// that case.
		String peer = m_peer == null ? "":" and ID != ?";
		query = "select ID from " + "Target" +
			" where " + "TYPE" + "='C'" + " or " + "TYPE" + "='P'" + peer;

		stmt = IMEnv.getDB().prepareStatement(query);
		if (m_peer != null)
		{
			stmt.setString(1, m_peer);
		}

		try
		{
			ResultSet rs = stmt.executeQuery();

			while (rs.next())
			{
				deviceConfig = new DeviceConfig(rs.getString("ID"));

				// Max of # files - if DEVICE has none LIMIT property
				//	getLimit returns if any or returns its default.
				//
				limit = deviceConfig.getQueryRetrieveLimit();


				LimitedResult aResult = new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, rs.getString("ID"), limit);
				results.add(aResult);

			} // while next

			rs.close();
		}
		finally
		{
			stmt.close();
		}

		Result[] limitedResults = results.toArray(new Result[] { });

		DEBUG("DotcomResult::collectWithoutDotcomConfig()  RemoteLimitedResult creates LimitedMergeResult(" + limitedResults.length + ")");

		// The sources are merged with SYUI as the unique field, the same as in collect.
		LimitedMergeResult mergeResult = new LimitedMergeResult(limitedResults, m_fieldManager, m_tableParams, m_uniqueFields);

		DEBUG("MergeResult::DEBUG: \n" + mergeResult.getDebug());

		return mergeResult;

	}

	// RSRC is always hidden from the output
	@Override
	protected List<String> getHiddenFields() {
		List<String> fields = super.getHiddenFields();
		// RSRC only selects which sources are queried, so it never appears among the output
		// fields.
		fields.add("RSRC");
		return fields;
	}

	// builds a merge result over every archive source matching the RSRC filter
	LimitedMergeResult collect()
	{

		Vector<LimitedResult> results = new Vector<LimitedResult>();
		DotcomConfig config = DotcomConfig.getConfig();
		DeviceConfig deviceConfig;
		int limit;

		DEBUG("ArchivesResult::collect()");

		try
		{
			// With no Dotcom configuration, the device and Target tables decide the sources, and
			// the RSRC filter is not applied.
			if ( config == null )
			{

				DEBUG("ArchivesResult::collect()   There is no Dotcom Configuration");
				return collectWithoutDotcomConfig();
			}


				DEBUG("ArchivesResult::collect()   Dotcom Configuration exists");

				// Peers are collected in a set so each server gets one RemoteLimitedResult, even
				// when several sources point to it. The requesting peer m_peer is left out so a
				// query is never sent back to where it came from.
				HashSet<String> set = new HashSet<String>();

				String selfId = config.getSelfId();


				String filter = null;
				try
				{
					// A missing RSRC filter, or any failure reading filters, leaves filter null,
					// and then every enumerated source is considered.
					filter = m_tableParams.getFilters().getProperty("RSRC");
				}
				catch (Throwable t)
				{}


				DEBUG("ArchivesResult::collect()   Source Pattern: " + filter);

				String archives[] = m_sources.enumValues((IMFieldManager) m_fieldManager);
				IMProperties archiveSettings;
				// for self device verify if the server is supposed to be an EnterpriseArchive
				// and / or should support Old Style Archive requests
				DotcomDevice device = DotcomConfig.selfDevice();
				String enterprise;

				// when self is not a COMMON DicomServer & Client DotcomDevice
				// archive setting may be null
				archiveSettings = device.getArchiveSettings();
				// A missing archive settings block counts as "no".
				enterprise = (archiveSettings == null) ? "no" : archiveSettings.getProperty("Archive", "no");

				for (int j = 0; j < archives.length; j++)
				{
					DEBUG("ArchivesResult::collect()   Archive #" + j + " : " + archives[j]);

					//
					// is the rsrc worth connecting to ?
					//	This may be QR_A, QR_P or ARtv here
					//
					if ( filter != null )
					{
						if ( ! ((IMFieldManager)m_fieldManager).isMatching("RSRC", filter, archives[j], false) )
						{
							DEBUG("ArchivesResult::collect()   Is not queried");
							continue;
						}
					}

					//
					// connect to me
					//	no peers to query
					//
					if ( archives[j].equals( selfId ) )
					{
						DEBUG("ArchivesResult::collect()   Local Worklist (enterprise archive)");

						// SIC: Max of QR* - if the QR* is a self device
						// 	getLimit returns if any or returns its default.
						//
						limit = new DeviceConfig(selfId).getQueryRetrieveLimit();


						//__________________________________________________
						// Theoretically we should have first tested for Old
						//	Style Archive and then for enterprise but
						//	due to a bug in the way in which this result is
						//	produced ( it outputs immediately ) if the test
						//	of old style archive fails the server return no
						//	results, as a consequence we need to do this
						//	test first.
						//__________________________________________________
						// Enterprise should be enabled - NO_DELETE implies it
						//	in SIC enterprise archive has a special mode which is
						//	basically custodia plus no-delete.
						//
						String noDelete = device.getLimitSettings().getProperty("NO_DELETE","false");

						// The local SQL result is added only when NO_DELETE is exactly "true" and
						// the Archive setting is "no" or "readonly".
						if ( ! "true".equals(noDelete) )
						{
							DEBUG("ArchivesResult::collect()   NO_DELETE is not set to server supposed to be an enterprise archive");
						}
						else if ( "no".equals(enterprise) || "readonly".equals(enterprise) )
						{
							DEBUG("ArchivesResult::collect()   Enterprise Archive");


							//
							// SIC: add local SQL result to results if I am an enterprise archive
							//		needs fieldManager of the original query
							// for EnterpriseArchive this is way we can assign a source sql
							//
							ArchivesFieldManager sqlFieldManager  = new ArchivesFieldManager(ArchivesFieldManager.MODE.ENTERPRISE_ONLY, ArchivesFieldManager.ISSUER.LOCAL);
							LimitedResult sqlResult =
								new LimitedSQLResult(sqlFieldManager, m_tableParams, getFields(m_fields), limit, selfId);

							results.add(sqlResult);
						}
					}
					else if ( archives[j].equals( "@" + selfId ) )
					{
						DEBUG("ArchivesResult::collect()   Local EP Archive");


						// SIC: Max of QR* - if the QR* is a self device
						// 	getLimit returns if any or returns its default.
						//
						limit = new DeviceConfig(selfId).getQueryRetrieveLimit();

						//
						// Collect the list of OBJECTS but only if I am an OldStyle Archive
						//
						if ( "yes".equals(enterprise) || "readonly".equals(enterprise) ) {
							DEBUG("ArchivesResult::collect()   Old Style Archive");

							ArchivesFieldManager localFieldManager  = new ArchivesFieldManager(ArchivesFieldManager.MODE.OLD_STYLE_ONLY, ArchivesFieldManager.ISSUER.LOCAL);
							//
							// for the local server a LimitedSQLResult is used, which returns
							// its results immediately
							//
							LimitedResult localResult = new  LimitedSQLResult(localFieldManager, m_tableParams, getFields(m_fields), limit,  "@" + selfId);
							results.add(localResult);
						}

					}
					else
					{
						// Sources are told apart by '@'. With selfId "S", the source "X@S" becomes
						// a local QRResult on device "X". The source "X@T" becomes a remote peer
						// found via "T". A source with no '@' is itself looked up as a peer.
						int at = archives[j].indexOf("@");

						if (at == -1)
						{
							//
							// connect to the peer in NO PATIENTID format
							//
							String peerName = config.getServerNameTowards(archives[j]);


							// The test is not needed but lets be safe
							//
							DEBUG("ArchivesResult::collect()   Add peer" + peerName);
							if ( m_peer == null || ! m_peer.equals( peerName ) )
							{
							set.add(peerName);
							}
						}
						else if (archives[j].endsWith("@" + selfId))
						{
							DEBUG("ArchivesResult::collect()   connected to the local server");
							//
							// connect to me in PATIENTID format
							//
							String qrDevice = archives[j].substring(0, at);

							// Max of QR* - if DEVICE has none LIMIT property
							//	getLimit returns if any or returns its default.
							//
							deviceConfig = new DeviceConfig(qrDevice);
							limit = deviceConfig.getQueryRetrieveLimit();


							// send m_requiredFields
							//             so only requested fields come back from LOCAL

							QRResult qr = new QRResult(m_fieldManager, m_tableParams, m_requiredFields, qrDevice, limit);
							// Local QR results inherit this result's cleanup setting.
							qr.setCleanupOnClose(m_cleanupOnClose);
							results.add(qr);
						}
						else
						{
							//
							// connect to the peer in PATIENTID format
							//
							DEBUG("ArchivesResult::collect()   connected to other dotcom server");
							String peerName = config.getServerNameTowards(archives[j].substring(at+1));

							// prevent connecting to our peer
							//
							if ( m_peer == null || ! m_peer.equals( peerName ) )
							{
									set.add(peerName);
							}
						}
					}
				} // END FOR archives

				Iterator<String> iter = set.iterator();

				while (iter.hasNext())
				{
					String peer = iter.next();

					deviceConfig = new DeviceConfig(peer);
					limit = deviceConfig.getQueryRetrieveLimit();


					//____________________________________
					// remote peer
					//
					RemoteLimitedResult result = new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, peer, limit);

					results.add(result);
				}
		}
		catch (SQLException se)
		{
			// Every failure is logged and turned into null. Callers then write nothing, or report
			// that no text file was created.
			Helper.ERRORLOG("ArchivesResult", Helper.throwable2String(se));
			return null;
		}
		catch (IMException ime)
		{
			Helper.ERRORLOG("ArchivesResult", Helper.throwable2String(ime));
			return null;
		}
		catch (Throwable t)
		{
			Helper.ERRORLOG("ArchivesResult", Helper.throwable2String(t));
			return null;
		}

		//
		// MergeResult array of those
		//
		Result[] limitedResults = results.toArray(new Result[] { });

		DEBUG("DotcomResult::collect()  RemoteLimitedResult creates LimitedMergeResult(" + limitedResults.length + ")");

		LimitedMergeResult mergeResult = new LimitedMergeResult( limitedResults, m_fieldManager, m_tableParams, m_uniqueFields);


		DEBUG("MergeResult::DEBUG: \n" + mergeResult.getDebug());

		return mergeResult;

	}

	public String[] getIDFields()
	{
		return new String[] { "SYUI" };
	}

	public boolean isPostLimit()
	{
		return false;
	}

}

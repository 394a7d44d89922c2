package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The source of a record of the archive search: the servers and devices the dotcom
 * configuration offers to search: enterprise archives ("id", this server if it is one),
 * archive servers ("@id") and query/retrieve devices ("device@id").
 */
public class IMTypeRSRC extends IMTypeEnum {
	public String[] enumValues(){
		DotcomConfig config = DotcomConfig.getConfig();
		List<String> sources = new ArrayList<String>();
		if( config != null ){
			sources.addAll( config.getEnterpriseArchives(true) );
			sources.addAll( config.getArchiveServers() );
			sources.addAll( config.getQRDevices(false) );
		}
		return sources.toArray( new String[0] );
	}

	public boolean isStrictEnum(){
		return true;
	}
}

import com.melvirel.connector.arcsightlog.implementation.ArcsightLogFactory;
import com.melvirel.connector.arcsightlog.launcher.ArcsightLoggerLauncher;
import com.melvirel.connector.arcsightlog.model.ArcsightLogger;
import com.melvirel.connector.arcsightlog.model.ArcsightLoggerResult;

/**
 * A caller's part: starts the connector from the conf files and searches the events of the source
 * IP given on the command line over the default time range.
 */
public class SourceIpSearch {

	public static void main(String[] args) {
		ArcsightLoggerLauncher.main(new String[] { "conf/applicationContext.xml", "conf/logback.xml" });
		ArcsightLogger logger = ArcsightLogFactory.getRequestObject();
		ArcsightLoggerResult result = logger.getSourceIpData(args[0], null, null, 0, null, false);
		System.out.println("id: " + result.getId());
		System.out.println("message: " + result.getMessage());
		System.out.println("rows: " + result.getData());
	}
}

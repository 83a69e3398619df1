// The host's part, as the HMI runtime does it: it loads the service with the configuration in the
// properties file args[0], then publishes the PLC values read from standard input, one a line:
// NAME VALUE [QUALITY], quality 1 when left out.
import com.zentevo.data.Value;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.TFProcess;
import com.zentevo.services.datalogging.Datalogging;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ExampleHost
{
	public static void main(String[] args) throws Exception
	{
		Properties configuration = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		configuration.load(in);
		in.close();

		Datalogging service = new Datalogging();
		service.setConfiguration(new Configurator(configuration));
		service.init();
		service.start();
		Thread runner = new Thread(service);
		runner.start();

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = lines.readLine()) != null)
		{
			String[] words = line.trim().split("\\s+");
			if (words.length < 2)
				continue;
			int quality = words.length > 2 ? Integer.parseInt(words[2]) : 1;
			TFProcess.getProcess().getChannel().publish(words[0], new Value(words[1], quality));
		}

		// Gives the queued jobs a moment, then stops; exit also ends a job still running.
		Thread.sleep(1000);
		service.stop();
		runner.join(1000);
		System.exit(0);
	}
}

/*
 * Gives each test class one weather server, started before its first test and stopped after its
 * last, and gives each test a new WidgetHost plus the WeatherRepository obtained for that host's
 * app.
 */
package app.theme.racing.beast.weather;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import owm.OpenWeatherMapStub;
import util.WeatherRepository;

/** One host and the weather server's stand-in for each test of the widgets' jobs. */
public abstract class WidgetTestBase {

    private static OpenWeatherMapStub server;
    WidgetHost host;
    WeatherRepository repository;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WidgetHost.startWeatherServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpHost() throws Exception {
        host = new WidgetHost();
        // Obtained after the host is built, because getInstance needs the host's app.
        repository = WeatherRepository.getInstance(host.app);
    }
}

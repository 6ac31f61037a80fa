package cn.zaldanex.market;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void app() throws Exception {
		MarketApplication app = (MarketApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.getCacheManager());
		assertEquals("1.0", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
		assertEquals(8, app.getApplicationInfo().targetSdkVersion);
	}
}

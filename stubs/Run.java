import com.dorrobex.huaweiObs.huaweiObs;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * The start, in place of the app engine: java Run method '{"json":"parameters"}' loads huaweiObs
 * for the app in stubs/ (or the asset folder that -Dapp names), calls jsmethod_method with the
 * parameters, prints each event as one JSON line and ends after the last one.
 */
public class Run {
    public static void main(String[] args) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A worker that dies without a last event ends the run too.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            done.countDown();
        });
        UZModuleContext context = new UZModuleContext(new JSONObject(args.length > 1 ? args[1] : "{}"), (ret, last) -> {
            System.out.println(ret);
            if (last) done.countDown();
        });
        huaweiObs module = new huaweiObs(new UZWebView(new File(System.getProperty("app", "stubs"))));
        huaweiObs.class.getMethod("jsmethod_" + args[0], UZModuleContext.class).invoke(module, context);
        if (!args[0].equals("init")) done.await();
    }
}

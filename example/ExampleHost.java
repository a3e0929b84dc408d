/*
 * Replays a script of JSON lines against RNEpnswipeitModule as a React Native app's JS would. Each
 * line is echoed, parsed, and then either handled by Host itself or passed through invoke to the
 * matching @ReactMethod. Host.idle then runs the main looper, so the replies and events a call
 * causes print right after that call's echoed line. One Host, and so one module, serves the whole
 * file, so lines share state in order: a reader paired on one line is found by a later scan.
 */
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.syneno.epnswipeit.Host;
import com.syneno.epnswipeit.RNEpnswipeitModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example start: plays a React Native app's part for the module, under Robolectric. Reads the
 * file named by -Dcalls, one JSON array a line, a name and then the arguments as JS passes them,
 * and calls the module's @ReactMethod of that name as RN's bridge does, printing each reply and
 * event. Two names are the host's own: ["pairReader", name, address] pairs a Bluetooth device with
 * the phone, ["answerPermissions", true|false] answers the location prompt as the user would.
 * It asserts nothing. Run: mvn -q test -Dtest=ExampleHost -Dcalls=example/sale.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines, including a trailing one, are skipped instead of failing the JSON
            // parse.
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                JSONArray call = (JSONArray) JSONValue.parseWithException(line);
                String name = (String) call.get(0);
                if (name.equals("pairReader")) {
                    host.pairReader((String) call.get(1), (String) call.get(2));
                } else if (name.equals("answerPermissions")) {
                    // The single true or false answers both permissions of the prompt, which the
                    // module asks as coarse and fine location, as LocationPermissionTest shows.
                    host.answerPermissions((Boolean) call.get(1), (Boolean) call.get(1));
                } else {
                    invoke(host, name, call.subList(1, call.size()).iterator());
                }
                host.idle();
            } catch (InvocationTargetException e) {
                System.out.println("exception " + e.getCause());
            } catch (Exception e) {
                System.out.println("exception " + e);
            }
        }
    }

    /** Calls the module's @ReactMethod by name, with a printing callback for each Callback parameter. */
    private static void invoke(Host host, String name, Iterator<?> args) throws Exception {
        for (Method method : RNEpnswipeitModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] values = new Object[method.getParameterCount()];
                int callbacks = 0;
                for (int i = 0; i < values.length; i++) {
                    // The first Callback parameter prints as callback and every later one as
                    // errorCallback. Other parameters take the next JSON values in order, typed as
                    // json-simple parsed them (String, Boolean, Long, Double, JSONArray,
                    // JSONObject). For ["setAmount", "10.00"] and a (String, Callback, Callback)
                    // method, values is {"10.00", callback printer, errorCallback printer}. A
                    // missing or wrongly typed value throws, and run prints it.
                    values[i] = method.getParameterTypes()[i] == Callback.class
                            ? host.callback(callbacks++ == 0 ? "callback" : "errorCallback") : args.next();
                }
                method.invoke(host.module, values);
                return;
            }
        }
        throw new NoSuchMethodException("no @ReactMethod " + name);
    }
}

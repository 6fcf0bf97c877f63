// Stand-in for the agent's native host on Windows, which runs the agent's message server and its
// bus services (the event logger and the timing profiler) in its process and passes them the
// native code's calls through the message framework. It reads the agent's settings file
// (StandaloneAgentConfig, with the machine config it names, as the agent does), creates and starts
// the message server (com.solbevo.vdi.agent.messageserver.Main), calls the main of
// EventLoggerService and TimingProfilerService, and once the message server is on the bus passes
// the native calls read from its input, one a line,
//
//   QUEUE OP [NAME=VALUE]...
//
// to MessageHandler.SendMsg and prints each answer ("ok" and the response, or the error). A dotted
// NAME puts the value into a nested bag: "attributes.MachineName=vm1" sets MachineName in the bag
// "attributes". Values hold no spaces. At the end of its input it stops the message server.
//
//   java -cp CP standin.Hosts --jms PORT standin.agenthost.AgentHostStandIn AGENT_CONFIG
package standin.agenthost;

import com.solbevo.vdi.agent.messageserver.Main;
import com.solbevo.vdi.agent.messageserver.events.EventLoggerService;
import com.solbevo.vdi.agent.messageserver.timingprofiler.TimingProfilerService;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

public final class AgentHostStandIn {

    private AgentHostStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Syntax: AgentHostStandIn AGENT_CONFIG");
            System.exit(1);
        }
        StandaloneAgentConfig config = new StandaloneAgentConfig();
        config.configure(args[0]);
        if (!config.load() || config.getIdentity() == null) {
            System.err.println("No agent configuration in " + args[0]);
            System.exit(1);
        }
        config.configureSSL();
        KeyPair encryptionKeys = JMSMessageSecurity.makeEncryptionKeyPair();
        config.setEncryptionKey(encryptionKeys);
        Main main = Main.CreateInstance(config.getName(), encryptionKeys, null);
        main.setAgentJmsConfig(config);
        main.Start(config.getServerDn(), null, config.getServerPoolDn(), null, config.getMsMode().toString(),
                config.getIdentity().toString(), config.getPrivateKeyAsString(), config.getBrokerPublicKeyAsString(),
                config.isManaged() ? "1" : "0", null);
        EventLoggerService.main(new String[0]);
        TimingProfilerService.main(new String[0]);
        while (!main.isConnected()) {
            Thread.sleep(200);
        }
        System.out.println("connected to the message bus");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            PropertyBag request = new PropertyBag();
            for (int i = 2; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                put(request, eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
            }
            PropertyBag response = new PropertyBag();
            int result = MessageHandler.SendMsg(words[0], words[1], request, response);
            System.out.println(result == MessageHandler.RESULT_OK ? "ok " + response : response.formatError(result));
        }
        main.Stop();
    }

    /** Sets the value, in the nested bags its dotted name walks through. */
    private static void put(PropertyBag bag, String name, String value) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            bag.set(name, value);
            return;
        }
        String outer = name.substring(0, dot);
        PropertyBag inner = bag.getBag(outer);
        if (inner == null) {
            inner = new PropertyBag();
            bag.setBag(outer, inner);
        }
        put(inner, name.substring(dot + 1), value);
    }
}

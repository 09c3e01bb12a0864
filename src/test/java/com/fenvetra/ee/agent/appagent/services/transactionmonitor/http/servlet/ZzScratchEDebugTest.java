package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import org.junit.jupiter.api.Test;
import java.util.*;

class ZzScratchEDebugTest {
    static Map<String,Object> dump() throws Exception {
        Map<String,Object> m = new TreeMap<>();
        Class<?> k = Class.forName("com.fenvetra.ee.agent.appagent.kernel.AgentKernel");
        Object inst = k.getMethod("getInstance").invoke(null);
        m.put("KERNEL", inst + " restricted=" + k.getMethod("isRestrictedMode").invoke(inst) + " enabled=" + k.getMethod("isEnabled").invoke(inst));
        java.io.File root = new java.io.File("/tmp/pc/E/classes");
        List<String> names = new ArrayList<>();
        java.nio.file.Files.walk(root.toPath()).filter(p -> p.toString().endsWith(".class") && p.toString().contains("transactionmonitor") && !p.toString().contains("$")).forEach(p -> names.add(root.toPath().relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "")));
        for (String c : names) {
            Class<?> cl;
            try { cl = Class.forName(c, false, ZzScratchEDebugTest.class.getClassLoader()); } catch (Throwable t) { continue; }
            java.lang.reflect.Field[] fs; try { fs = cl.getDeclaredFields(); } catch (Throwable t) { continue; }
            for (java.lang.reflect.Field f : fs) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers()) && (f.getType() == boolean.class || f.getType()==int.class)) {
                    try { f.setAccessible(true); m.put(c + "." + f.getName(), f.get(null)); } catch (Throwable t) {}
                }
            }
        }
        return m;
    }
    @Test
    void debug() throws Exception {
        Map<String,Object> before = dump();
        java.lang.reflect.Method t = ServletTransactionMonitorTest.class.getDeclaredMethod("executingRegistersTheServletRulesAndTheFrameworkRulesThatItCarries");
        t.setAccessible(true);
        java.lang.reflect.Constructor<?> c = ServletTransactionMonitorTest.class.getDeclaredConstructor(); c.setAccessible(true);
        t.invoke(c.newInstance());
        Map<String,Object> after = dump();
        for (String key : after.keySet()) if (!Objects.equals(before.get(key), after.get(key))) System.out.println("DIFF " + key + " " + before.get(key) + " -> " + after.get(key));
    }
}

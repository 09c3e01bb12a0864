/*
 * Installs method interceptors that send matched methods to MonitorInterceptor through a
 * PojoInterceptorRegistrar, and keeps them in step with an enabled flag. initialize must run
 * first: it creates the engine, binds a MonitorInterceptor instance and, when enabled, adds the
 * four built-in rule groups plus any rules from loadRules inside one initial update. Later,
 * setEnabled and loadRules call reinstall, which removes or re-adds bindings between beginUpdate
 * and endUpdate. Every rule target and message fragment is read by index from encodedStrings,
 * which is built once at class load by the two char-mask helpers at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class InterceptorRegistrar2
{
	public static int branchMode;

  /**
   * The same logger is handed to the engine in initialize and used for the error and info messages
   * below.
   */
  private static final Logger log = Logger.getLogger(xorDecode(toXorChars("")));
  /**
   * Starts true, so initialize installs rules unless configuration turned them off before it ran.
   */
  private boolean enabled = true;
  /**
   * Null until initialize runs, and reinstall and registerAll dereference it, so setEnabled or
   * loadRules must not be called before initialize.
   */
  private PojoInterceptorRegistrar engine;
  /**
   * Null until the first loadRules call, which registerAll checks before iterating; each loadRules
   * call replaces the whole list.
   */
  private List<InterceptorBinding> pendingRules;
  /**
   * Static and shared by all instances; only initialize raises it, by one, when
   * AFastMethodInterceptor.toggleFlag is set, and the other methods read a snapshot of it on
   * entry.
   */
  public static int generation;
  
  public void start() {
	  new TransactionMonitorConfigListener(this).register();
  }
  
  /**
   * Static fields initialize in textual order, so this table is filled after the logger; index 4
   * is the property key, 9 appears in every MethodDescriptor, 10 and 14 are log suffixes and 15 to
   * 17 are pieces of the loadRules message.
   */
  private static final String[] encodedStrings = { 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")), 
	    xorDecode(toXorChars("")),
	  };
  
  /**
   * The current flag is passed as the default, so a missing property keeps the present value; the
   * field is set directly, without MonitorInterceptor.setEnabled or reinstall, so installed
   * bindings change only on a later setEnabled or initialize.
   */
  public void applyConfig(ConfigData configData) {
	    this.enabled = StringUtils.getBoolean(
	      (String)configData.getProperties().get(encodedStrings[4]), this.enabled);
	  }
  
  public void setConfig(ConfigData configData) {
    applyConfig(configData);
  }

  public void configure() {
    start();
  }

  public void instrument(InstrumentationContext ctx) {
    initialize(ctx);
  }

  public boolean getEnabled()
  {
    return this.enabled;
  }

  /**
   * Returning early on an unchanged value avoids a full rebuild; the interceptor's own flag is
   * switched before the bindings are changed.
   */
  public void setEnabled(boolean val) {
    if (val == this.enabled) {
      return;
    }
    this.enabled = val;
    MonitorInterceptor.setEnabled(this.enabled);
    reinstall();
  }

  /**
   * Synchronized so setEnabled and loadRules cannot interleave two updates; the finally block
   * always closes the update, and engine errors are logged rather than rethrown.
   */
  private synchronized void reinstall()
  {

	  int gen = generation;
	  try {
      this.engine.beginUpdate();
      try
      {
        if (!this.enabled) {
          // Iterating over a copy lets removeInterceptor change the engine's list while the loop
          // runs.
          for (InterceptorBinding binding : new ArrayList<InterceptorBinding>(this.engine.getInterceptors()))
          {
            this.engine.removeInterceptor(binding);
            
            if(gen != 0){
            	break;
            }
          }
          
          if(gen != 0){
          	registerAll();
          }
          
        } else {
          registerAll();
        }
      }
      finally {
        this.engine.endUpdate();
      }
    }
    catch (BciEngineException2 e)
    {
      e.log(log, getClass().getSimpleName() + encodedStrings[10]);
    }
  }

  /**
   * Each call builds a new engine and discards the previous one, and it opens the batch with
   * beginInitialUpdate instead of beginUpdate.
   */
  public void initialize(InstrumentationContext ctx)
  {
	  int gen = generation;
    this.engine = new PojoInterceptorRegistrar(log, ctx);

    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MonitorInterceptor());

    if (this.enabled) {
      try {
        this.engine.beginInitialUpdate();
        try {
          registerAll();
        }
        finally
        {
          this.engine.endUpdate();
        }
      }
      catch (BciEngineException2 e)
      {
        e.log(log, getClass().getSimpleName() + encodedStrings[14]);
      }
    }

    // Set after registration whether or not the update failed, so the interceptor's flag always
    // matches the field.
    MonitorInterceptor.setEnabled(this.enabled);
    boolean toggled = AFastMethodInterceptor.toggleFlag;
    if(toggled){
    	gen = gen+1;
    	generation = gen;
    }
  }

  /**
   * The built-in groups go first, then the loaded rules; the lock guards pendingRules against
   * replacement by loadRules and is reentrant when reinstall already holds it.
   */
  private void registerAll()
  {
    registerBootRules();
    registerInvocationRules();
    registerCallbackRules();
    registerExtendedRules();
    synchronized (this) {
    	int gen = generation;
      if (this.pendingRules != null)
        for (InterceptorBinding binding : this.pendingRules)
        {
          this.engine.addInterceptor(binding);
          
          if(gen!= 0){
          	break;
          }
        }
    }
  }

  private void registerBootRules()
  {
    // One rule whose matcher takes entry 5 and a descriptor built from entries 7 and 9 with a
    // two-element array.
    MethodDescriptor desc = new MethodDescriptor(
    		encodedStrings[7], encodedStrings[9], new String[] { encodedStrings[6], encodedStrings[8] });

    MethodMatcher matcher = new MethodMatcher(encodedStrings[5], desc);
    InterceptorBinding rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);
  }

  private void registerInvocationRules()
  {
    // Two rules: one matcher takes a single-element array, the other a descriptor with an empty
    // array.
    MethodMatcher matcher = new MethodMatcher(
    		encodedStrings[13], new String[] { encodedStrings[12] });
    InterceptorBinding rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);

    MethodDescriptor desc = new MethodDescriptor(
    		encodedStrings[0], encodedStrings[9], new String[0]);

    matcher = new MethodMatcher(encodedStrings[11], desc);
    rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);
  }

  private void registerCallbackRules()
  {
    // Two rules, each matcher built from one entry and a single-element array.
    MethodMatcher matcher = new MethodMatcher(
    		encodedStrings[1], new String[] { encodedStrings[0] });
    InterceptorBinding rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);

    matcher = new MethodMatcher(
    		encodedStrings[2], new String[] { encodedStrings[3] });
    rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);
  }

  private void registerExtendedRules()
  {
    // Four descriptor-based rules; three reuse the descriptor from entries 0 and 9, one uses entry
    // 18 instead.
    MethodDescriptor desc = new MethodDescriptor(encodedStrings[0], encodedStrings[9], new String[0]);

    MethodMatcher matcher = new MethodMatcher(
    		encodedStrings[20], desc);
    InterceptorBinding rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);

    desc = new MethodDescriptor(encodedStrings[18], encodedStrings[9], new String[0]);

    matcher = new MethodMatcher(
    		encodedStrings[22], desc);
    rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);

    desc = new MethodDescriptor(encodedStrings[0], encodedStrings[9], new String[0]);

    matcher = new MethodMatcher(
    		encodedStrings[21], desc);
    rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);

    desc = new MethodDescriptor(encodedStrings[0], encodedStrings[9], new String[0]);

    matcher = new MethodMatcher(
    		encodedStrings[19], desc);
    rule = new InterceptorBinding(matcher, MonitorInterceptor.class);
    this.engine.addInterceptor(rule);
  }

  /**
   * Each row supplies rule[0] and rule[1]; a row such as {"a","b"} becomes a matcher on "a" with
   * array {"b"}, and a row shorter than two throws ArrayIndexOutOfBoundsException. An empty input
   * leaves an empty list, and reinstall still runs.
   */
  synchronized void loadRules(String[][] ruleData) {

	  int gen = generation;
	  this.pendingRules = new ArrayList<InterceptorBinding>();

	  for (String[] rule : ruleData) {
	      MethodMatcher matcher = new MethodMatcher(rule[0], new String[] { rule[1] });
	      InterceptorBinding binding = new InterceptorBinding(matcher, MonitorInterceptor.class);
	      this.pendingRules.add(binding);

	      log.info(encodedStrings[15] + rule[0] + 
	        encodedStrings[17] + rule[1] + encodedStrings[16]);
	      
	      if(gen != 0){
	      	AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
	      	break;
	      }
	    }

	    // Makes the new list take effect at once; when disabled, reinstall removes bindings
	    // instead of adding them.
	    reinstall();
	  }

  // Single-character inputs get their first char pre-masked before decoding.
  private static char[] toXorChars(String s) {
	    char[] chars = s.toCharArray();
	    if (chars.length == 1) {
	      chars[0] = (char)(chars[0] ^ 0x3E);
	    }
	    return chars;
	  }

  // Reverses the cyclic five-key XOR applied to the embedded strings.
  private static String xorDecode(char[] encrypted) {
    char[] chars = encrypted;
    int count = chars.length;
    for (int i = 0; count > i; i++) {
      switch (i % 5)
      {
      case 0:
        chars[i] = (char)(chars[i] ^ 0x7B);
        break;
      case 1:
        chars[i] = (char)(chars[i] ^ 0x42);
        break;
      case 2:
        chars[i] = (char)(chars[i] ^ 0x53);
        break;
      case 3:
        chars[i] = (char)(chars[i] ^ 0x79);
        break;
      default:
        chars[i] = (char)(chars[i] ^ 0x3E);
      }

    }

    return new String(chars).intern();
  }
}

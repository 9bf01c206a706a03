/*
 * Log4j appender plugin that snapshots each log event and hands it to an AsyncConsumer, which
 * calls callAppenders to forward it to the appenders named by the configured references. The
 * builder gathers the name, filter, properties, configuration and references, and build always
 * passes ignoreExceptions as true. start resolves the references into AppenderControl wrappers
 * before marking the appender started, and append rejects events until then. Errors from the
 * target appenders are printed to standard error rather than rethrown.
 */
package com.vmware.srm.client.infrastructure.logging;

import com.vmware.dr.ui.tools.utilities.AsyncConsumer;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.async.InternalAsyncUtil;
import org.apache.logging.log4j.core.config.AppenderControl;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.filter.AbstractFilterable;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;

/**
 * Registers the plugin under "DrAsync", so a Log4j configuration can declare it as an appender
 * element.
 */
@Plugin(name = "DrAsync", category = "core", elementType = "appender", printObject = true)
public class DrAsyncAppender extends AbstractAppender {

   /**
    * Log4j fills the annotated fields from the configuration element and then calls build; the
    * setters allow the same values to be set in code.
    */
   public static class Builder<B extends Builder<B>> extends AbstractFilterable.Builder<B>
      implements org.apache.logging.log4j.core.util.Builder<DrAsyncAppender> {

      /**
       * The Required constraints make configuration fail when no references or no name are given,
       * instead of building an appender with nothing to forward to.
       */
      @PluginElement("AppenderRef")
      @Required(message = "No appender references provided to AsyncAppender")
      private AppenderRef[] appenderRefs;

       @PluginBuilderAttribute
       @Required(message = "No name provided for AsyncAppender")
      private String name;

       @PluginConfiguration
      private Configuration configuration;

      public Builder() {}

      public Builder setAppenderRefs(AppenderRef[] appenderRefs)
      {
         this.appenderRefs = appenderRefs;
         return this;
      }

      public Builder setName(String name)
      {
         this.name = name;
         return this;
      }

      public Builder setConfiguration(Configuration configuration)
      {
         this.configuration = configuration;
         return this;
      }

      @Override
      public DrAsyncAppender build()
      {
         // No layout is passed to the superclass, and ignoreExceptions is fixed to true.
         return new DrAsyncAppender(name,
            getFilter(),
            true,
            getPropertyArray(),
            configuration,
            appenderRefs);
      }
   }

   @PluginBuilderFactory
   public static Builder newBuilder() {
      return new Builder();
   }

   /**
    * Stays empty until start runs; callAppenders walks this list, so events dispatched before
    * start reach no appender.
    */
   private final ArrayList<AppenderControl> _appenders;
   private final Configuration _config;
   private final AppenderRef[] _appenderRefs;
   private final AsyncConsumer<LogEvent> _dispatcher;

   private DrAsyncAppender(String name,
                           Filter filter,
                           boolean ignoreExceptions,
                           Property[] properties,
                           Configuration config,
                           AppenderRef[] appenderRefs) {
      super(name, filter, null, ignoreExceptions, properties);
      this._config = config;
      this._appenderRefs = appenderRefs;
      // The references array must be non-null because its length is read here; the capacity is
      // only a sizing hint.
      _appenders = new ArrayList<>(this._appenderRefs.length);
      // Each item accepted by the dispatcher is later passed to callAppenders; a Throwable from
      // that call reaches handleError and is only printed.
      _dispatcher = new AsyncConsumer<LogEvent>(this::callAppenders)
      {
         @Override
         protected void handleError(Throwable t, LogEvent item)
         {
            t.printStackTrace();
         }

         @Override
         protected void endOfBatch(LogEvent event)
         {
            // After the base handling, the event closing a batch gets its end-of-batch flag set; a
            // null event is left alone.
            super.endOfBatch(event);
            if (event != null) {
               event.setEndOfBatch(true);
            }
         }
      };
   }

   @Override
   public void start() {
      // The configuration's appenders are keyed by name, which is what each reference's getRef
      // returns.
      final Map<String, Appender> map = this._config.getAppenders();

      for (AppenderRef appenderRef : _appenderRefs) {
         // A reference naming no configured appender is logged and skipped, so the appender can
         // start with fewer targets than references.
         Appender appender = map.get(appenderRef.getRef());
         if (appender != null) {
            _appenders.add(new AppenderControl(appender, appenderRef.getLevel(), appenderRef.getFilter()));
         } else {
            LOGGER.error("No appender named {} was configured", appenderRef);
         }
      }

      // Started only after the list is built, so isStarted in append never sees a half-filled
      // list.
      super.start();
   }

   @Override
   public void append(LogEvent event) {
      if (!this.isStarted()) {
         throw new IllegalStateException("AsyncAppender " + this.getName() + " is not active");
      } else {
         // Snapshot the event without location information before handing it off.
         Log4jLogEvent memento = Log4jLogEvent.createMemento(event, false);
         // Asks Log4j to make the original message immutable before the memento is queued.
         InternalAsyncUtil.makeMessageImmutable(event.getMessage());
         _dispatcher.accept(memento);
      }
   }

   private void callAppenders(LogEvent event)
   {
      // Each control applies its reference's level and filter; an exception from one target is
      // printed and the loop goes on, so the remaining targets still receive the event.
      for (AppenderControl ac : _appenders) {
         try {
            ac.callAppender(event);
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      }
   }
}

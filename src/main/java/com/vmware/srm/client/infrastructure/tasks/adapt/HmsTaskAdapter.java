/*
 * Polls HMS task progress: getUpdates groups the task references by server GUID, resolves each
 * server through the ServersView, and asks that server's change manager for the "info" property of
 * its tasks. The per-server results are merged into one collection for MultiTaskAdapter's polling
 * loop. A truncated answer makes the tasks not yet returned be fetched again and appended. A
 * missing object or property rejects the whole fetch with a fault the server reported.
 */
package com.vmware.srm.client.infrastructure.tasks.adapt;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.vim.binding.hms.ChangeManager;
import com.vmware.vim.binding.hms.ChangeManager.MissingObject;
import com.vmware.vim.binding.hms.ChangeManager.MissingProperty;
import com.vmware.vim.binding.hms.ChangeManager.ObjectProperties;
import com.vmware.vim.binding.hms.ChangeManager.ObjectsPropertiesSpec;
import com.vmware.vim.binding.hms.ChangeManager.Properties;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsTaskAdapter extends MultiTaskAdapter {

   private static final Logger LOGGER = LoggerFactory.getLogger(HmsTaskAdapter.class);

   private static final String HMS_TASK_TYPE = "HmsTask";

   /**
    * Resolves a server GUID to the HMS server whose service is queried.
    */
   private final ServersView _view;

   public HmsTaskAdapter(ServersView view) {
      _view = view;
   }

   @Override
   protected Promise<Collection<TaskInfo>> getUpdates(Set<ManagedObjectReference> tasks) {
      // Groups tasks per owning server so each server gets one fetch, e.g. A and B on g1 and C on
      // g2 give two fetches and, after the reduce, one list of three infos.
      Map<String, Set<ManagedObjectReference>> tasksByGuid = new HashMap<>();

      for (final ManagedObjectReference taskRef : tasks) {
         final String serverGuid = taskRef.getServerGuid();

         // A reference without a GUID can't be routed to a server, so the whole request is
         // rejected rather than that task being skipped.
         if (serverGuid == null) {
            LOGGER.error("No GUID for task '{}'", taskRef);

            return Promises.reject(new IllegalArgumentException("No GUID for task '" + taskRef + "'"));
         }

         final Set<ManagedObjectReference> value =
               tasksByGuid.computeIfAbsent(taskRef.getServerGuid(), guid -> new HashSet<>());
         value.add(taskRef);
      }

      // Starts empty and merges in one stream per server; with no tasks the reduce below yields an
      // empty list.
      Stream<Collection<TaskInfo>> infos = Streams.empty();

      for (Map.Entry<String, Set<ManagedObjectReference>> e : tasksByGuid.entrySet()) {
         infos = infos.merge(
               _view.getServerBy(e.getKey())
                     .thenCompose(hms -> getUpdatesFromServer((HmsService) hms.service(), e.getKey(),
                           e.getValue())));
      }

      // Concatenates each server's collection into one list; the accumulator is mutated and
      // returned.
      return infos.reduce(new ArrayList<>(),
            (list, coll) -> {
               list.addAll(coll);
               return list;
            });
   }

   private Promise<Collection<TaskInfo>> getUpdatesFromServer(HmsService service,
         String guid,
         Set<ManagedObjectReference> tasks) {
      return service.getContent()
            // @formatter:off
            .thenCompose(
                  content -> {
                     // The change manager stub is built from the service content, so the content
                     // must be fetched first.
                     final ChangeManager chm = service.createStub(content.getChangeManager());

                     final ObjectsPropertiesSpec[] specs = {
                           new ObjectsPropertiesSpec(
                                 new PropertySpec[] {PCUtil.createPropertySpec(HMS_TASK_TYPE, "info")},
                                 tasks.toArray(new ManagedObjectReference[0]))};

                     // Passed as the callback of fetchProperties and returned, so the chain
                     // resumes when the server answers.
                     final FuturePromise<Properties> result = new FuturePromise<>();
                     
                     chm.fetchProperties(specs, result);
                     
                     return result;
                  })
            // @formatter:on
            .thenCompose(props -> {
               final MissingObject[] missingObjects = props.getMissingObjects();

               // Any object the server could not find fails the entire fetch, using the first
               // non-null fault, or a bare IllegalArgumentException when none carries one.
               if (ArrayUtils.isNotEmpty(missingObjects)) {
                  LOGGER.warn("Failed to get task progress for: {}", Arrays.asList(missingObjects));

                  final Exception fault = Arrays.stream(missingObjects)
                        .<Exception>map(MissingObject::getFault)
                        .filter(Objects::nonNull)
                        .findFirst().orElseGet(IllegalArgumentException::new);

                  return Promises.reject(fault);
               }

               ObjectProperties[] objProps = props.getProperties();

               // A null properties array counts as no results, so the later steps see an empty
               // stream.
               if (objProps == null) {
                  objProps = new ObjectProperties[0];
               }

               // Only the first object with missing properties is inspected; its first non-null
               // fault rejects the fetch just as a missing object does.
               final MissingProperty[] missingProperties =
                     Arrays.stream(objProps)
                           .map(ObjectProperties::getMissingProperties)
                           .filter(ArrayUtils::isNotEmpty)
                           .findFirst()
                           .orElse(null);

               if (missingProperties != null) {
                  LOGGER.warn("Failed to get info property for: {}",
                        Arrays.asList(missingProperties));

                  final Exception fault = Arrays.stream(missingProperties)
                        .<Exception>map(MissingProperty::getFault)
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElseGet(IllegalArgumentException::new);

                  return Promises.reject(fault);
               }

               // Keyed by task reference; Collectors.toMap throws on a duplicate key, so each task
               // may appear at most once in the answer.
               final Map<ManagedObjectReference, TaskInfo> result =
                     Arrays.stream(objProps)
                           .flatMap(ops -> ops.getProperties() == null
                                 ? java.util.stream.Stream.empty()
                                 : Arrays.stream(ops.getProperties()))
                           .filter(ps -> "info".equals(ps.getPath()))
                           .map(obj -> {
                              final TaskInfo info = (TaskInfo) obj.getValue();
                              Validate.notNull(info);
                              // Stamps the GUID of the queried server onto the returned reference,
                              // so it carries the same GUID as the requested references the
                              // callers compare it with.
                              info.getTask().setServerGuid(guid);
                              return info;
                           })
                           .collect(Collectors.toMap(TaskInfo::getTask, Function.identity()));

               final Collection<TaskInfo> thisInfos = new ArrayList<>(result.values());

               // A truncated answer holds only some of the tasks; the rest are requested again and
               // appended, e.g. for A, B, C with only A returned, the next call asks for B and C.
               if (props.isTruncated()) {
                  final Set<ManagedObjectReference> delta = new HashSet<>(tasks);

                  // removeAll returns false when no returned task was in the request, leaving
                  // delta equal to the full set, so every task is sent again.
                  if (!delta.removeAll(result.keySet())) {
                     LOGGER.warn("Sending all tasks again: {}", delta);
                  }

                  return getUpdatesFromServer(service, guid, delta)
                        .thenApply(nestedInfos -> {
                           thisInfos.addAll(nestedInfos);

                           return thisInfos;
                        });
               }

               return Promises.resolve(thisInfos);
            });
   }

}

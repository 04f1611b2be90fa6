/*
 * Packs several unrelated helpers into one class: `kind` fixes the role and the five untyped slots
 * are reinterpreted for it, so each method casts slots and only works for the role whose
 * constructor filled them. Kind 1 queues and postpones list update ops (codes 1, 2, 4 and 8 drive
 * add, remove, update and move handling), recycling them through a pool kept in `first`. Kind 7
 * lets a resolver answer only keys a component declared. Kind 6 pairs an event channel with a
 * deque drained by a collector. Kinds 3, 4, 8 and 5 forward annotation entries, link a dual-camera
 * output edge, build a recording config and format a version requirement. Nothing checks `kind`
 * before a method runs.
 */
package unnamed

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.core.util.Pools
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import java.util.Collections
import kotlin.metadata.KmVersion
import kotlin.metadata.KmVersionRequirementLevel
import kotlin.metadata.KmVersionRequirementVersionKind
import kotlinx.coroutines.flow.MutableStateFlow

class ScopedDependencyHolder : ScopedContainer, DependencyResolver {
    // Selects which of the roles below this instance plays; the slots hold different things per role.
    @JvmField
    val kind: Int

    /**
     * Holds a lock object for kind 0, the op pool for kind 1, the registry for kind 3, the
     * processor handle for kind 4, the undelivered handler for kind 6, the instance keys for kind
     * 7, the quality selector for kind 8, the requirement kind for kind 5 and the surface read by
     * `build`.
     */
    @JvmField
    var first: Any? = null

    /**
     * Holds a main-thread Handler for kind 0, the update callback for kind 1, the registry
     * finished by `finish` for kind 3, the primary camera for kind 4, the collector for kind 6,
     * the provider keys for kind 7, the stream settings for kind 8, the level for kind 5 and the
     * shared surfaces for `build`.
     */
    @JvmField
    var second: Any? = null

    /**
     * Holds the subscriber list guarded by `first` for kind 0, pending ops for kind 1, collected
     * values for kind 3, the secondary camera for kind 4, a flow starting at false for kind 6, the
     * set keys for kind 7, the video settings for kind 8, the error code for kind 5 and the mirror
     * mode for `build`.
     */
    @JvmField
    var third: Any? = null

    /**
     * Holds a second list for kind 0, postponed ops for kind 1, the target registry for kind 3,
     * the event channel for kind 6, the set-provider keys for kind 7, the camera context for kind
     * 8, the message for kind 5 and the surface group id for `build`.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Holds an IndexedTask for kind 0, an OpOrderHelper for kind 1, the entry key for kind 3, the
     * buffering deque for kind 6, the wrapped resolver for kind 7, the audio settings for kind 8,
     * the version for kind 5 and the dynamic range for `build`.
     */
    @JvmField
    var fifth: Any? = null

    constructor() {
        kind = 0
        first = Any()
        fifth = IndexedTask(7, this)
        third = ArrayList<Any?>()
        fourth = ArrayList<Any?>()
        second = Handler(Looper.getMainLooper())
    }

    /**
     * Leaves every slot null, so callers must assign slots directly before using the role, as
     * `toString` for kind 5 and `build` both expect.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(spec: ComponentSpec, resolver: DependencyResolver?) {
        kind = 7
        val instanceKeys = HashSet<TypeKey>()
        val providerKeys = HashSet<TypeKey>()
        val deferredKeys = HashSet<TypeKey>()
        val setKeys = HashSet<TypeKey>()
        val setProviderKeys = HashSet<TypeKey>()
        // Sorts each dependency by injection and type: injection 0 goes to set keys when type is 2
        // and to instance keys otherwise, injection 2 always goes to deferred keys, and any other
        // injection goes to set-provider keys when type is 2, else to provider keys; for example
        // injection 1 with type 2 lands in set-provider keys.
        for (dependency in spec.dependencies) {
            val injection = dependency.injection
            val type = dependency.type
            val key = dependency.key
            if (injection == 0) {
                if (type == 2) {
                    setKeys.add(key)
                    continue
                }
                instanceKeys.add(key)
                continue
            }
            if (injection == 2) {
                deferredKeys.add(key)
                continue
            }
            if (type == 2) {
                setProviderKeys.add(key)
                continue
            }
            providerKeys.add(key)
        }
        // A component that publishes events may always request EventPublisher through `get`, even
        // though it listed no such dependency.
        if (!spec.publishedEvents.isEmpty()) {
            instanceKeys.add(TypeKey.of(EventPublisher::class.java))
        }
        // The sets are stored unmodifiable, so the declared keys stay fixed for this holder's
        // lifetime; the deferred set is built but kept in no slot.
        this.first = Collections.unmodifiableSet(instanceKeys)
        this.second = Collections.unmodifiableSet(providerKeys)
        Collections.unmodifiableSet(deferredKeys)
        this.third = Collections.unmodifiableSet(setKeys)
        this.fourth = Collections.unmodifiableSet(setProviderKeys)
        this.fifth = resolver
    }

    constructor(qualitySelector: QualitySelector, settings: StreamSettings, videoSettings: VideoSettings?, cameraContext: CameraContext, audioSettings: AudioSettings) {
        kind = 8
        this.first = qualitySelector
        this.second = settings
        this.third = videoSettings
        this.fourth = cameraContext
        this.fifth = audioSettings
    }

    constructor(handler: UndeliveredHandler?, collector: Collector?) {
        kind = 6
        this.first = handler
        this.second = collector
        this.third = MutableStateFlow(false)
        // The channel is created with Int.MAX_VALUE as its capacity and an IndexedCallback tied to
        // this holder; `offer`, `drain` and `closeAndFlush` all use it.
        this.fourth = Channels.create(Int.MAX_VALUE, null, IndexedCallback(15, this), 2)
        this.fifth = ArrayDeque<Any?>()
    }

    constructor(callback: ViewUpdateCallback?) {
        kind = 1
        // Up to 30 released ops are kept for reuse by `obtainOp`; `recycleAndClear` and the
        // dispatch paths feed it.
        this.first = Pools.SimplePool<UpdateOp>(30)
        this.third = ArrayList<UpdateOp>()
        this.fourth = ArrayList<UpdateOp>()
        this.second = callback
        this.fifth = OpOrderHelper(this)
    }

    constructor(camera: CameraHandle?, secondaryCamera: CameraHandle?, processor: SurfaceProcessorHandle?) {
        kind = 4
        // The processor sits in `first`, not `third`, while the two cameras take `second` and
        // `third`.
        this.second = camera
        this.third = secondaryCamera
        this.first = processor
    }

    constructor(registry: Registry?, target: Registry?, key: ArgumentName?, values: ArrayList<Any>?) {
        kind = 3
        this.second = registry
        this.fourth = target
        this.fifth = key
        this.third = values
        // The same registry fills both `first` and `second`: the forwarding methods use `first`,
        // while `finish` uses `second`.
        this.first = registry
    }

    /**
     * Forwards to the registry in `first`; valid only for kind 3.
     */
    override fun openArray(name: ArgumentName): ArrayContainer? {
        return (first as Registry).openArray(name)
    }

    override fun putEnum(name: ArgumentName, classRef: ClassRef, entryName: ArgumentName?) {
        (first as Registry).putEnum(name, classRef, entryName)
    }

    override fun openNested(classRef: ClassRef, name: ArgumentName): ScopedContainer? {
        return (first as Registry).openNested(classRef, name)
    }

    /**
     * Answers only types whose key is among the declared instance keys, delegating to the wrapped
     * resolver in `fifth`.
     */
    override fun get(type: Class<*>): Any? {
        if ((first as Set<*>).contains(TypeKey.of(type))) {
            val value = (fifth as DependencyResolver).get(type)
            // For EventPublisher, the resolved value is only cast, and a new ScopedPublisher is
            // returned in its place; every other type returns the resolver's value.
            if (type != EventPublisher::class.java) {
                return value
            }
            value as EventPublisher?
            return ScopedPublisher()
        }
        // Reports the undeclared type through Failures; the null return is reached only if
        // failWith returns.
        Failures.failWith(type, ".", "Attempting to request an undeclared dependency ")
        return null
    }

    /**
     * Set requests are checked against the set keys (dependencies with type 2 and injection 0),
     * not the instance keys.
     */
    override fun getAll(key: TypeKey): Set<*>? {
        if ((third as Set<*>).contains(key)) {
            return (fifth as DependencyResolver).getAll(key)
        }
        Failures.failWith(key, ">.", "Attempting to request an undeclared dependency Set<")
        return null
    }

    /**
     * Converts the class to a TypeKey so both overloads share the provider-key check below.
     */
    override fun getProvider(type: Class<*>): ValueProvider<*>? {
        return getProvider(TypeKey.of(type))
    }

    /**
     * Checks the set-provider keys before delegating, so a key declared only as a plain set is
     * rejected here.
     */
    override fun getAllProvider(key: TypeKey): ValueProvider<*>? {
        if ((fourth as Set<*>).contains(key)) {
            return (fifth as DependencyResolver).getAllProvider(key)
        }
        Failures.failWith(key, ">>.", "Attempting to request an undeclared dependency Provider<Set<")
        return null
    }

    override fun getProvider(key: TypeKey): ValueProvider<*>? {
        if ((second as Set<*>).contains(key)) {
            return (fifth as DependencyResolver).getProvider(key)
        }
        Failures.failWith(key, ">.", "Attempting to request an undeclared dependency Provider<")
        return null
    }

    override fun get(key: TypeKey): Any? {
        if ((first as Set<*>).contains(key)) {
            return (fifth as DependencyResolver).get(key)
        }
        Failures.failWith(key, ".", "Attempting to request an undeclared dependency ")
        return null
    }

    /**
     * Collects the name of each null slot, so that with surface and dynamicRange unset the failure
     * reads "Missing required properties: surface dynamicRange"; OutputConfig is built only when
     * all five are present.
     */
    fun build(): OutputConfig? {
        var missing: String
        if (first as SurfaceHandle? == null) {
            missing = " surface"
        } else {
            missing = ""
        }
        if (second as List<*>? == null) {
            missing = missing + " sharedSurfaces"
        }
        if (third as Int? == null) {
            missing = missing + " mirrorMode"
        }
        if (fourth as Int? == null) {
            missing = missing + " surfaceGroupId"
        }
        if (fifth as DynamicRangeSpec? == null) {
            missing = missing + " dynamicRange"
        }
        if (missing.isEmpty()) {
            return OutputConfig(
                first as SurfaceHandle,
                second as List<*>,
                third as Int,
                fourth as Int,
                fifth as DynamicRangeSpec
            )
        }
        Failures.illegalState("Missing required properties:" + missing)
        return null
    }

    /**
     * Reports whether any postponed add or move, traced through the postponed ops after it, lands
     * on `position`.
     */
    fun hasPostponedChangeAt(position: Int): Boolean {
        val postponed = fourth as ArrayList<UpdateOp>
        val size = postponed.size
        for (index in 0 until size) {
            val op = postponed[index]
            val cmd = op.cmd
            if (cmd == 8) {
                // A move keeps its target position in itemCount; it is resolved only through ops
                // after it (index + 1), since earlier ops already shaped it.
                if (resolvePosition(op.itemCount, index + 1) != position) {
                    continue
                }
                return true
            }
            if (cmd == 1) {
                // An add covers positions from positionStart up to, not including, positionStart +
                // itemCount, and each one is resolved separately.
                var start = op.positionStart
                val end = op.itemCount + start
                while (start < end) {
                    if (resolvePosition(start, index + 1) == position) {
                        return true
                    }
                    start++
                }
            }
        }
        return false
    }

    fun removeSubscriber(subscriber: Subscriber?) {
        // Locks on the kind-0 object in `first`; any other code touching the list in `third` must
        // hold the same lock.
        synchronized(first!!) {
            (third as ArrayList<Any?>).remove(subscriber)
        }
    }

    /**
     * Finishes the nested registry first, then stores the value CollectionHelpers.single takes
     * from the collected list, wrapped as an AnnotationValue, under the key in the target
     * registry's entries, replacing any earlier entry.
     */
    override fun finish() {
        (second as Registry).finish()
        val registry = fourth as Registry
        val key = fifth as ArgumentName?
        val value = AnnotationValue(CollectionHelpers.single(third as ArrayList<*>) as AnnotationData)
        (registry.entries as HashMap<Any?, Any?>).put(key, value)
    }

    /**
     * Postponed ops already had their view offsets applied in `postpone`, so they are only
     * dispatched; pending ops are dispatched and then applied. Both lists go back to the pool and
     * end empty.
     */
    fun consumeAllUpdates() {
        val callback = second as ViewUpdateCallback
        val postponed = fourth as ArrayList<UpdateOp>
        val size = postponed.size
        var i = 0
        for (index in 0 until size) {
            callback.dispatchUpdate(postponed[index])
        }
        recycleAndClear(postponed)
        val pending = third as ArrayList<UpdateOp>
        val size2 = pending.size
        while (i < size2) {
            val op = pending[i]
            val cmd = op.cmd
            if (cmd != 1) {
                if (cmd != 2) {
                    if (cmd != 4) {
                        if (cmd == 8) {
                            callback.dispatchUpdate(op)
                            callback.offsetForMove(op.positionStart, op.itemCount)
                        }
                    } else {
                        callback.dispatchUpdate(op)
                        callback.markUpdated(op.positionStart, op.itemCount)
                    }
                } else {
                    callback.dispatchUpdate(op)
                    val start = op.positionStart
                    val count = op.itemCount
                    val recyclerView = callback.recyclerView
                    // Passing true counts the removal as applied; the removed count is also added
                    // to the deleted-invisible tally, unlike in `postpone`.
                    recyclerView.offsetPositionRecordsForRemove(start, count, true)
                    recyclerView.mItemsAddedOrRemoved = true
                    recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout += count
                }
            } else {
                callback.dispatchUpdate(op)
                callback.offsetForAdd(op.positionStart, op.itemCount)
            }
            i++
        }
        recycleAndClear(pending)
    }

    /**
     * Looks up camera quirks by the settings id and passes only whether they are supported,
     * alongside the stored selector, level and audio/video settings.
     */
    fun createConfig(profiles: ProfileSource, activeProfiles: Map<*, *>, configuredSpecs: Map<*, *>): RecordingConfig {
        val qualitySelector = first as QualitySelector
        val settings = second as StreamSettings
        val level = settings.level
        val videoSettings = third as VideoSettings?
        val audioSettings = fifth as AudioSettings
        val cameraContext = fourth as CameraContext
        val quirks = cameraContext.quirks.lookup(settings.id)
        val supported = QuirkSet.isSupported(quirks)
        return RecordingConfig(profiles, qualitySelector, level, activeProfiles, configuredSpecs, videoSettings, audioSettings, supported)
    }

    fun linkOutputEdge(
        primaryCamera: CameraHandle?,
        secondaryCamera: CameraHandle?,
        primaryInput: SurfaceEdge,
        secondaryInput: SurfaceEdge,
        entry: Map.Entry<*, *>
    ) {
        // Each entry maps an OutConfigPair key to the output edge whose consumer is linked here.
        val outputEdge = entry.value as SurfaceEdge
        Log.d("DualSurfaceProcessorNode", "     -> outputEdge = " + outputEdge)
        val size: Size = primaryInput.streamSpec.resolution
        val cropRect: Rect = (entry.key as OutConfigPair).primary.cropRect
        // A camera is passed only when its input edge carries a camera transform; otherwise the
        // spec gets null.
        val camera = if (primaryInput.hasCameraTransform) primaryCamera else null
        val rotation = (entry.key as OutConfigPair).primary.rotation
        val mirror = (entry.key as OutConfigPair).primary.mirror
        val primarySpec = SurfaceOutputSpec(size, cropRect, camera, rotation, mirror)
        val size2: Size = secondaryInput.streamSpec.resolution
        val cropRect2: Rect = (entry.key as OutConfigPair).secondary.cropRect
        val camera2 = if (secondaryInput.hasCameraTransform) secondaryCamera else null
        val rotation2 = (entry.key as OutConfigPair).secondary.rotation
        val mirror2 = (entry.key as OutConfigPair).secondary.mirror
        val secondarySpec = SurfaceOutputSpec(size2, cropRect2, camera2, rotation2, mirror2)
        val format = (entry.key as OutConfigPair).primary.format
        // Must run on the main thread, and the edge must be open and not yet linked; the flag is
        // set before the future is attached, so a second call fails the state check.
        Threads.checkMainThread()
        outputEdge.checkNotClosed()
        Checks.checkState("Consumer can only be linked once.", !outputEdge.consumerLinked)
        outputEdge.consumerLinked = true
        val surface = outputEdge.settableSurface
        // Both the transform and the callback run on the direct executor, so they run on whatever
        // thread completes the surface future.
        Futures.addCallback(
            Futures.transform(
                surface.surfaceFuture(),
                LinkSurfaceTransform(outputEdge, surface, format, primarySpec, secondarySpec),
                MoreExecutors.directExecutor()
            ),
            IndexedFutureCallback(this, 9, outputEdge),
            MoreExecutors.directExecutor()
        )
    }

    override fun put(name: ArgumentName, value: Any?) {
        (first as Registry).put(name, value)
    }

    /**
     * Splits a remove or update into runs that stay contiguous once mapped back past the postponed
     * ops, dispatching each run in the first pass and returning the temporary ops to the pool.
     */
    fun dispatchRemoveOrUpdate(op: UpdateOp) {
        val pool = first as Pools.SimplePool<UpdateOp>
        val cmd = op.cmd
        // Adds and moves are rejected; only remove (2) and update (4) reach the split below.
        if (cmd != 1 && cmd != 8) {
            var tmpStart = applyPostponedToPosition(op.positionStart, cmd)
            var offsetStart = op.positionStart
            val opCmd = op.cmd
            val multiplier: Int
            // A remove uses multiplier 0: after each removal the next item shifts into
            // positionStart. An update uses 1 and walks positionStart + p.
            if (opCmd != 2) {
                if (opCmd != 4) {
                    OpErrors.illegalArgument("op should be remove or update.", op)
                    return
                }
                multiplier = 1
            } else {
                multiplier = 0
            }
            var tmpCount = 1
            var p = 1
            while (p < op.itemCount) {
                val updatedPos = applyPostponedToPosition(multiplier * p + op.positionStart, op.cmd)
                val currentCmd = op.cmd
                // For a remove, the run grows while the mapped position equals the run start; for
                // an update, it grows only while it equals run start + 1.
                val sameOp = if (currentCmd != 2) currentCmd == 4 && updatedPos == tmpStart + 1 else updatedPos == tmpStart
                if (sameOp) {
                    tmpCount++
                } else {
                    val tmpOp = obtainOp(currentCmd, tmpStart, tmpCount)
                    dispatchFirstPass(tmpOp, offsetStart)
                    pool.release(tmpOp)
                    // Offsets advance only for updates, because removed items no longer take
                    // positions in later runs.
                    if (op.cmd == 4) {
                        offsetStart += tmpCount
                    }
                    tmpCount = 1
                    tmpStart = updatedPos
                }
                p++
            }
            pool.release(op)
            if (tmpCount > 0) {
                val tmpOp = obtainOp(op.cmd, tmpStart, tmpCount)
                dispatchFirstPass(tmpOp, offsetStart)
                pool.release(tmpOp)
            }
            return
        }
        StateErrors.fail("should not dispatch add or move for pre layout")
    }

    /**
     * Dispatches then applies the op: a remove shifts records with the applied flag and counts
     * invisible deletions, an update marks its range from `offsetStart`, and anything else fails.
     */
    fun dispatchFirstPass(op: UpdateOp, offsetStart: Int) {
        val callback = second as ViewUpdateCallback
        callback.dispatchUpdate(op)
        val cmd = op.cmd
        if (cmd != 2) {
            if (cmd == 4) {
                callback.markUpdated(offsetStart, op.itemCount)
                return
            }
            StateErrors.fail("only remove and update ops can be dispatched in first pass")
            return
        }
        val count = op.itemCount
        val recyclerView = callback.recyclerView
        recyclerView.offsetPositionRecordsForRemove(offsetStart, count, true)
        recyclerView.mItemsAddedOrRemoved = true
        recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout += count
    }

    /**
     * Walks postponed ops forward from `fromIndex` and returns -1 if one removes the position.
     * Example: position 5 past a remove at 2 of 2 items becomes 3, position 3 returns -1, and an
     * add at 2 of 3 items turns 5 into 8.
     */
    fun resolvePosition(position: Int, fromIndex: Int): Int {
        var pos = position
        val postponed = fourth as ArrayList<UpdateOp>
        val size = postponed.size
        var index = fromIndex
        while (index < size) {
            val op = postponed[index]
            val cmd = op.cmd
            val start = op.positionStart
            // A move from start to the target in itemCount sends the moved item itself to the
            // target. Other items shift down when the source was before them and up when the
            // target is at or before them: a move from 7 to 2 turns 5 into 6.
            if (cmd == 8) {
                if (start == pos) {
                    pos = op.itemCount
                } else {
                    if (start < pos) {
                        pos--
                    }
                    if (op.itemCount <= pos) {
                        pos++
                    }
                }
            } else if (start <= pos) {
                if (cmd == 2) {
                    val count = op.itemCount
                    if (pos < start + count) {
                        return -1
                    }
                    pos -= count
                } else if (cmd == 1) {
                    pos += op.itemCount
                }
            }
            index++
        }
        return pos
    }

    /**
     * True while any op waits in the pending list; postponed ops are not counted.
     */
    fun hasPendingUpdates(): Boolean {
        return (third as ArrayList<*>).size > 0
    }

    /**
     * Reuses a pooled op when one is free, else allocates; either way all three fields are
     * overwritten, so no stale values from a recycled op remain.
     */
    fun obtainOp(cmd: Int, positionStart: Int, itemCount: Int): UpdateOp {
        val op: UpdateOp? = (first as Pools.SimplePool<UpdateOp>).acquire()
        if (op == null) {
            val created = UpdateOp()
            created.cmd = cmd
            created.positionStart = positionStart
            created.itemCount = itemCount
            return created
        }
        op.cmd = cmd
        op.positionStart = positionStart
        op.itemCount = itemCount
        return op
    }

    override fun toString(): String {
        // Only kind 5 has a custom form; every other kind uses the default object string.
        when (kind) {
            5 -> {
                val builder = StringBuilder("KmVersionRequirement(kind=")
                val requirementKind = first as KmVersionRequirementVersionKind?
                if (requirementKind == null) {
                    // Kind, level and version must be set; a null one fails through the
                    // uninitialized-property helper naming it, while errorCode and message may be
                    // null.
                    LateinitChecks.throwUninitialized("kind")
                    throw NullPointerException()
                }
                val builder1 = builder.append(requirementKind).append(", level=")
                val level = second as KmVersionRequirementLevel?
                if (level == null) {
                    LateinitChecks.throwUninitialized("level")
                    throw NullPointerException()
                }
                val builder2 = builder1.append(level).append(", version=")
                val version = fifth as KmVersion?
                if (version == null) {
                    LateinitChecks.throwUninitialized("version")
                    throw NullPointerException()
                }
                return StringHelpers.closeWith(
                    builder2.append(version).append(", errorCode=").append(third as Int?).append(", message="),
                    fourth as String?,
                    ')'
                )
            }
            else -> return super.toString()
        }
    }

    /**
     * Records the op as postponed and at once applies its offset to the views, so
     * `consumeAllUpdates` later only dispatches it.
     */
    fun postpone(op: UpdateOp) {
        val callback = second as ViewUpdateCallback
        (fourth as ArrayList<UpdateOp>).add(op)
        val cmd = op.cmd
        if (cmd != 1) {
            if (cmd != 2) {
                if (cmd != 4) {
                    if (cmd == 8) {
                        callback.offsetForMove(op.positionStart, op.itemCount)
                        return
                    }
                    OpErrors.illegalArgument("Unknown update op type for ", op)
                    return
                }
                callback.markUpdated(op.positionStart, op.itemCount)
                return
            }
            val start = op.positionStart
            val count = op.itemCount
            val recyclerView = callback.recyclerView
            // Shifts records with the applied flag false and, unlike the first-pass remove, adds
            // nothing to the deleted-invisible count.
            recyclerView.offsetPositionRecordsForRemove(start, count, false)
            recyclerView.mItemsAddedOrRemoved = true
            return
        }
        callback.offsetForAdd(op.positionStart, op.itemCount)
    }

    /**
     * Every op in the list goes back to the pool, so none may be used by the caller after this
     * returns.
     */
    fun recycleAndClear(list: ArrayList<UpdateOp>) {
        val size = list.size
        var i = 0
        while (i < size) {
            (first as Pools.SimplePool<UpdateOp>).release(list[i])
            i++
        }
        list.clear()
    }

    /**
     * Closes the channel with the cause; only when that call returns true are buffered events
     * moved into the deque and given, as a copied list, to the undelivered handler in `first`,
     * after which the deque is cleared.
     */
    fun closeAndFlush(e: Throwable) {
        val queue = fifth as ArrayDeque<Any?>
        val channel = fourth as EventChannel
        if (channel.closeOrCancel(e, false)) {
            var o = channel.tryReceive()
            while (o !is FailedResult) {
                ChannelResults.unwrap(o)
                queue.addLast(o)
                o = channel.tryReceive()
            }
            if (!queue.isEmpty()) {
                (first as (Any?) -> Any?).invoke(ArrayList(queue))
                queue.clear()
            }
        }
    }

    /**
     * True when the channel accepts the event; a FailedResult from trySend is reported as false.
     */
    fun offer(event: UpdateEvent?): Boolean {
        return (fourth as EventChannel).trySend(event) !is FailedResult
    }

    /**
     * Maps a position back to its value before the postponed ops by undoing them newest to oldest.
     * It also shifts those ops by one to make room for an add (1) or remove (2) ordered before
     * them. Example: a postponed add at 2 of 3 items turns position 6 into 3.
     */
    fun applyPostponedToPosition(position: Int, cmd: Int): Int {
        val pool = first as Pools.SimplePool<UpdateOp>
        val list = fourth as ArrayList<UpdateOp>
        var pos = position
        var index = list.size - 1
        while (index >= 0) {
            val op = list[index]
            val opCmd = op.cmd
            var start = op.positionStart
            if (opCmd == 8) {
                var end = op.itemCount
                val larger: Int
                val smaller: Int
                if (start < end) {
                    larger = end
                    smaller = start
                } else {
                    smaller = end
                    larger = start
                }
                // When the position lies between the move's ends, the end nearer the higher
                // positions is shifted by the new op, and the position moves one step against the
                // direction of the move.
                if (pos >= smaller && pos <= larger) {
                    if (smaller == start) {
                        if (cmd == 1) {
                            end++
                            op.itemCount = end
                        } else if (cmd == 2) {
                            end--
                            op.itemCount = end
                        }
                        pos++
                    } else {
                        if (cmd == 1) {
                            start++
                            op.positionStart = start
                        } else if (cmd == 2) {
                            start--
                            op.positionStart = start
                        }
                        pos--
                    }
                } else if (pos < start) {
                    if (cmd == 1) {
                        start++
                        op.positionStart = start
                        end++
                        op.itemCount = end
                    } else if (cmd == 2) {
                        start--
                        op.positionStart = start
                        end--
                        op.itemCount = end
                    }
                }
            } else if (start <= pos) {
                if (opCmd == 1) {
                    pos -= op.itemCount
                } else if (opCmd == 2) {
                    pos += op.itemCount
                }
            } else if (cmd == 1) {
                start++
                op.positionStart = start
            } else if (cmd == 2) {
                start--
                op.positionStart = start
            }
            index--
        }
        // The shifts can empty ops, so a move whose target equals its source or is negative, or
        // any other op with no items left, is dropped and returned to the pool.
        index = list.size - 1
        while (index >= 0) {
            val op = list[index]
            val count = op.itemCount
            if (op.cmd == 8) {
                if (count == op.positionStart || count < 0) {
                    list.removeAt(index)
                    pool.release(op)
                }
            } else if (count <= 0) {
                list.removeAt(index)
                pool.release(op)
            }
            index--
        }
        return pos
    }

    override fun putClassLiteral(name: ArgumentName, literal: ClassLiteral) {
        (first as Registry).putClassLiteral(name, literal)
    }

    companion object {
        @JvmField
        var instance: ScopedDependencyHolder? = null

        // Receives events into the queue and hands each batch to the collector; on failure the channel is closed and leftovers flushed.
        @JvmStatic
        suspend fun drain(holder: ScopedDependencyHolder) {
            val channel = holder.fourth as EventChannel
            val queue = holder.fifth as ArrayDeque<Any?>
            try {
                while (true) {
                    queue.addLast(channel.receive())
                    while (!queue.isEmpty()) {
                        var next = channel.tryReceive()
                        while (next !is FailedResult) {
                            ChannelResults.unwrap(next)
                            queue.addLast(next)
                            next = channel.tryReceive()
                        }
                        val sizeBefore = queue.size
                        (holder.second as Collector).invoke(queue)
                        // If the collector removed nothing, the loop stops draining and waits for
                        // a new event, so a collector that keeps items cannot spin here.
                        if (sizeBefore == queue.size) {
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including cancellation, closes the channel and passes leftovers to
                // the undelivered handler before the exception is rethrown.
                holder.closeAndFlush(e)
                throw e
            }
        }
    }
}

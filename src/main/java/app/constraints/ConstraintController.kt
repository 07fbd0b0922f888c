/*
 * Decides whether a work item may run under one kind of constraint and streams changes to that
 * constraint as states. Subclasses supply limit, matchesSpec and isConstrained. The tracker serves
 * both paths: readState gives the current value for the one-off check in isWorkEligible, and
 * registered listeners receive each later change for constraintFlow.
 */
package app.constraints

import app.constraints.state.ConstraintListener
import app.constraints.state.ConstraintsState
import app.constraints.trackers.Tracker
import app.work.model.WorkSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/**
 * 约束控制类
 *
 * @property tracker            跟踪器对象
 * @property matchesSpec        兼容方法
 * @property isConstrained      约束状态方法
 */
abstract class ConstraintController(private val tracker: Tracker) {
    /** 受约束状态携带的值 */
    abstract val limit: Int

    /**
     * 可执行任务判定方法
     *
     * @param[workSpec] 任务对象
     *
     * @return          判定结果
     */
    fun isWorkEligible(workSpec: WorkSpec): Boolean {
        //兼容性 && 约束状态
        return matchesSpec(workSpec) && isConstrained(tracker.readState())
    }

    /**
     * 约束状态数据流
     */
    fun constraintFlow(): Flow<ConstraintsState> = callbackFlow {
        // The callbackFlow block runs once per collection, so each collector registers its own
        // listener.
        val callback = object : ConstraintListener {
            override fun onConstraintChanged(state: Any?) {
                // trySend does not suspend inside the callback, and a send that fails is ignored
                // here.
                channel.trySend(
                    if (isConstrained(state)) ConstraintsState.Constrained(limit)
                    else ConstraintsState.NotConstrained
                )
            }
        }
        tracker.addListener(callback)
        // Keeps the flow open until the collector cancels, then unregisters this listener so the
        // tracker holds no stale callback.
        awaitClose { tracker.removeListener(callback) }
    }

    /**
     * 兼容方法
     *
     * @param[workSpec] 任务对象
     *
     * @return          判定结果
     */
    abstract fun matchesSpec(workSpec: WorkSpec): Boolean

    /**
     * 约束状态方法
     *
     * @param[value]    状态值
     *
     * @return          约束状态
     */
    abstract fun isConstrained(value: Any?): Boolean
}

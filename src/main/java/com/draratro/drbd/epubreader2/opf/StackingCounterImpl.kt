package com.draratro.drbd.epubreader2.opf

import logging.Logger2

/**
 * 階層的カウンターのImpl
 */
internal class StackingCounterImpl:IStackingCounter {
    /**
     * Index n holds the even child step at depth n, so getCfiStep always has stepLevel + 1 entries
     * to print.
     */
    private lateinit var steps :ArrayList<Int>
    private var stepLevel = 0
    private var bOpen = false
    override fun getCfiStep() : String {
        val sb = StringBuilder()
        // With steps [4, 2] and stepLevel 1 this yields "/4/2".
        for (n in 0..stepLevel ) {
            sb.append("/"); sb.append(steps[n])
        }
        return sb.toString()
    }
    override fun startTag() {

        // A start tag right after another start tag is its first child, which begins at step 2 one
        // level deeper.
        if (bOpen) {
            // If an opened tag was opened
            // we increase the CFI depth
            ++stepLevel
            if (stepLevel < steps.size) steps[stepLevel] = 2 else steps.add(2)
        }
        else {
            // If we were NOT in an open tag => we increase
            // the index of the number of siblings (elements)
            if (stepLevel < steps.size) steps[stepLevel] += 2 else steps.add(2) // multiple of two
        }
        // mark that we are now in an open tag...
        bOpen = true;
        Logger2.log(getCfiStep())
    }
    override fun endTag() {
        // Two end tags in a row close the parent, so the depth drops one level; a single end tag
        // only closes the current element.
        if (!bOpen) {
            stepLevel--
        } // remove the last position
        // We closed the tag - so we may be back to initial state again...
        bOpen = false

        Logger2.log(getCfiStep())
    }
    /**
     * Also runs from init, so steps is set before any other call.
     */
    override fun clear() {
        steps = ArrayList<Int>()
        stepLevel = 0
        bOpen = false
    }
    init {
        clear()
    }
}

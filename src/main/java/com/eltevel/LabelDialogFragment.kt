/*
 * newInstance stores the current 1-based position and the item count in the arguments.
 * onCreateDialog reads them back to set up a NumberPicker. On OK it calls
 * MainActivity.onIndexChanged with the picked value minus one, so picking 4 of 5 moves to index 3.
 */
package com.eltevel

import android.app.Dialog
import android.os.Bundle
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Go-to-index dialog: picks a 1-based item and hands the 0-based index to MainActivity.
 */
class LabelDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.label_dialog, null)
        val picker = view.findViewById<NumberPicker>(R.id.npIndex)
        picker.minValue = 1
        // The floor of 1 keeps the range valid when count is 0. In that case OK does nothing,
        // because the picked value 1 is greater than the count 0.
        picker.maxValue = maxOf(1, requireArguments().getInt(COUNT))
        picker.value = requireArguments().getInt(CURRENT)
        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (picker.value <= requireArguments().getInt(COUNT)) {
                    (activity as MainActivity).onIndexChanged(picker.value - 1)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val CURRENT = "current"
        private const val COUNT = "count"

        /**
         * The arguments Bundle lets the values survive the fragment being recreated by the
         * FragmentManager.
         */
        fun newInstance(current: Int, count: Int) = LabelDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(CURRENT, current)
                putInt(COUNT, count)
            }
        }
    }
}

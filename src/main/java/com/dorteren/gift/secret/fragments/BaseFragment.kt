/*
 * Base for fragments that call the subclass's inject() hook first, then inflate the layout
 * resource the subclass names, without attaching it to the container.
 */
package com.dorteren.gift.secret.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elravex.fragments.DorterenFragmentV4

abstract class BaseFragment : DorterenFragmentV4() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inject()
        return inflater.inflate(layoutId, container, false)
    }

    abstract val layoutId: Int

    abstract fun inject()

    /**
     * Opts out of the material dialog theme.
     */
    override fun useMaterialDialogTheme(): Boolean {
        return false
    }

}

/*
 * A full-screen camera screen that puts the camera fragment into its container on first creation
 * and later swaps in the photo-crop fragment through goToCrop. It requires the "tagSelection" and
 * "vehicleType" string extras.
 */
package com.elravex.activities

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.elravex.R
import com.elravex.fragments.DorterenCameraFragmentV21
import com.elravex.fragments.DorterenPhotoCropFragment

class DorterenCameraActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dorteren_activity_camera)
    // The fragment is added only when there is no saved state, because after recreation the
    // restored fragment is already in place.
    savedInstanceState ?: fragmentManager.beginTransaction()
        .replace(R.id.container, DorterenCameraFragmentV21.newInstance(intent?.extras?.getString("tagSelection")!!, intent!!.extras!!.getString("vehicleType")!!, this))
        .commit()
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      window.navigationBarColor = resources.getColor(R.color.dorteren_black_transparent)
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  }
  /**
   * On API levels below 21 this call does nothing.
   */
  fun goToCrop(file: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      fragmentManager.beginTransaction().replace(R.id.container, DorterenPhotoCropFragment.newInstance(file)).commit()
  }
}

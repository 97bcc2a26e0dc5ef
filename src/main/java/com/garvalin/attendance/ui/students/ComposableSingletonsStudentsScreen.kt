/*
 * Holds fixed pieces of student-screen UI as composable lambdas stored in properties of one
 * object, so each lambda is built once and can be reused on every recomposition instead of being
 * recreated. None of them reads parameters or outside state; each renders only constant text,
 * icons, sizes and theme colours. They fall into an image-preview close control and caption,
 * search-field placeholder and icons, an options icon, three menu rows pairing a label with an
 * icon, a list footer, and two retry labels. The lambdas do not depend on each other and can be
 * invoked in any order.
 */
package com.garvalin.attendance.ui.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

object ComposableSingletonsStudentsScreen {
  /**
   * Close icon drawn white; its content description is the text accessibility services announce
   * for the control.
   */
  internal val imagePreviewCloseIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Close image preview",
      tint = Color.White,
    )
  }

  internal val imagePreviewCaption: @Composable () -> Unit = @Composable {
    // Spans the full width with a label on the left and a hint on the right, vertically centred.
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 20.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives this text all width left after the hint is measured, which pushes the
      // hint to the row's end edge.
      Text(
        text = "Profile photo",
        modifier = Modifier.weight(1f),
        color = appTextPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
      )
      Text(text = "Tap close to return", color = appTextSecondary,
          fontSize = 12.sp)
    }
  }

  /**
   * Placeholder limited to one line, so a narrow field ends it with an ellipsis instead of
   * wrapping.
   */
  internal val searchPlaceholder: @Composable () -> Unit = @Composable {
    Text(
      text = "Search student name or ID",
      color = appTextSecondary,
      fontSize = 14.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }

  /**
   * A null content description marks the icon as decorative, so accessibility services skip it.
   */
  internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(21.dp),
      tint = appTextSecondary,
    )
  }

  /**
   * Unlike the search icon, this one has a description because it acts as the clear control.
   */
  internal val clearSearchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Clear search",
      modifier = Modifier.size(20.dp),
      tint = appTextSecondary,
    )
  }

  /**
   * White tint at 25dp, larger than the 20 to 21dp icons used elsewhere here.
   */
  internal val studentOptionsIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = "Student options",
      modifier = Modifier.size(25.dp),
      tint = Color.White,
    )
  }

  /**
   * Menu labels share 14sp medium primary-text styling; each has a matching appPrimary-tinted icon
   * with no description.
   */
  internal val addStudentMenuText: @Composable () -> Unit = @Composable {
    Text(
      text = "Add Student",
      color = appTextPrimary,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  internal val addStudentMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.PersonAdd,
      contentDescription = null,
      modifier = Modifier.size(21.dp),
      tint = appPrimary,
    )
  }

  internal val filterStudentsMenuText: @Composable () -> Unit = @Composable {
    Text(
      text = "Filter Students",
      color = appTextPrimary,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  internal val filterStudentsMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.FilterList,
      contentDescription = null,
      modifier = Modifier.size(21.dp),
      tint = appPrimary,
    )
  }

  internal val syncDeviceMenuText: @Composable () -> Unit = @Composable {
    Text(
      text = "Sync Device",
      color = appTextPrimary,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  internal val syncDeviceMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Sync,
      contentDescription = null,
      modifier = Modifier.size(21.dp),
      tint = appPrimary,
    )
  }

  /**
   * The LazyItemScope receiver means this can only run as content of a lazy list item; it renders
   * LoadingMoreFooter.
   */
  internal val loadingMoreFooterItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LoadingMoreFooter()
  }

  /**
   * The RowScope receiver fits content slots that lay out their children in a row.
   */
  internal val tryAgainButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Try again",
      color = appPrimary,
      fontSize = 12.sp,
    )
  }

  /**
   * Sets only the text, so colour and size come from the surrounding container's defaults.
   */
  internal val retryButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Retry",
    )
  }
}

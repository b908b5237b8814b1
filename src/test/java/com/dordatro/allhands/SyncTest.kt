/*
 * Checks that HouseholdViewModel keeps its household in step with a linked shared file. Each test
 * writes the local household.json and the sharedUri preference first, then builds the view model,
 * so its first load and sync start from known data. Everything runs on Robolectric's main looper,
 * so settle drives the looper by hand until a condition holds. The three cases are: a change
 * arriving from the shared file, a local change written back, and an unreachable file.
 */
package com.dordatro.allhands

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.Codec
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.UiState
import com.dordatro.allhands.data.addChore
import com.dordatro.allhands.data.createSample
import java.io.File
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The view model's sync with the linked shared file.
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val temp = TemporaryFolder()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val sample = createSample()
    /**
     * An each-mode chore for Jordan with no reward; its title marks whether a change reached a
     * file.
     */
    private val chore = ChoreInput("Fold laundry", "", "Laundry", "daily", emptyList(), "each", listOf("p-jordan"), Reward(), false)

    private fun settle(check: () -> Boolean) {
        // Robolectric's main looper runs posted work only when idled, so each round idles it and
        // then checks. 500 rounds of 10 ms give about five seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("never settled")
    }

    /** A view model over the sample household, linked to [shared], once its load and first sync are done. */
    private fun linked(shared: File): HouseholdViewModel {
        File(app.filesDir, "household.json").writeText(Codec.toJson(sample))
        // commit writes the preference synchronously, so it is stored before the view model reads
        // it.
        app.getSharedPreferences("allhands", 0).edit().putString("sharedUri", Uri.fromFile(shared).toString()).commit()
        // The view model counts as settled only once it is loaded and no coroutine is still
        // running under viewModelScope's Job, so the first sync has also finished.
        return HouseholdViewModel(app).also { vm -> settle { vm.state.value.loaded && vm.viewModelScope.coroutineContext[Job]!!.children.none() } }
    }

    private fun titles(state: UiState) = state.file!!.chores.map { it.title }

    @Test
    fun aChangeWrittenByAnotherDeviceArrives() {
        val shared = temp.newFile("shared.json").apply { writeText(Codec.toJson(sample)) }
        val vm = linked(shared)
        // Overwriting the file with an added chore stands for another device's save; pullShared
        // then reads it.
        shared.writeText(Codec.toJson(addChore(sample, chore).ok()))
        vm.pullShared()
        settle { "Fold laundry" in titles(vm.state.value) }
        assertEquals("Updated from the shared file.", vm.state.value.message)
    }

    @Test
    fun aLocalChangeIsWrittenBackAndAnEmptyFileIsSeeded() {
        // newFile leaves the shared file empty, and the first settle waits until the sample
        // household has been written into it.
        val shared = temp.newFile("shared.json")
        val vm = linked(shared)
        settle { Codec.parse(shared.readText())?.settings?.householdName == "Maple Street" }
        vm.addChore(chore)
        settle { Codec.parse(shared.readText())?.chores?.any { it.title == "Fold laundry" } == true }
    }

    @Test
    fun anUnreadableFileLeavesLocalDataAlone() {
        // The parent folder is never created, so the file cannot be read. The chore must still
        // reach the local household.json, and the state gains exactly one chore.
        val vm = linked(temp.root.resolve("gone/shared.json"))
        vm.addChore(chore)
        settle { vm.state.value.error != null }
        assertEquals("Could not read the shared file. Open it again if the drive asked for access.", vm.state.value.error)
        settle { Codec.parse(File(app.filesDir, "household.json").readText())!!.chores.any { it.title == "Fold laundry" } }
        assertEquals(titles(vm.state.value).size, sample.chores.size + 1)
    }
}

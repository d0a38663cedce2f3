package com.quavidex.santoriu.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.quavidex.santoriu.ChatViewModel
import com.quavidex.santoriu.chat.ChatMessage

@Composable
fun ChatScreen(vm: ChatViewModel, modifier: Modifier = Modifier) { }

@Composable
fun DateSeparator(ts: Long) { }

@Composable
fun SwipeToReply(onReply: () -> Unit, content: @Composable () -> Unit) { content() }

@Composable
fun MessageRow(m: ChatMessage, isOwn: Boolean, myUid: String, compact: Boolean, onLongPress: () -> Unit,
    onReact: (String) -> Unit, onOpenImage: (String) -> Unit, onJumpTo: (String) -> Unit) { }

fun sameDay(a: Long, b: Long): Boolean = TODO()

fun selectedCategoryIndex(state: MutableState<Int>): Int = state.value

@Composable
fun CircleAvatar(url: String, size: Dp, admin: Boolean) { }

/*
 * A facade handed to plugins. It registers admin-only commands on Main.client, returns Main's
 * version, timer, logger, state, account and thread pool, and manages listeners. Each listener is
 * recorded both in the owning plugin's PluginData list and in Main.eventManager, so registering
 * and unregistering must go through this class to keep the two in step. The nested types define
 * events as an integer code plus data and a cancel flag, with codes grouped by tens, and carry the
 * data for message events and commands.
 */
package ru.ralvomex.tgauto;

import it.ixterix.client.CommandHandler;
import it.ixterix.jni.TdApi;

import java.util.Timer;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class PluginAPI {
		PluginAPI(){
		}

		public void addCommandHandler(String Command, Command cmd) {
			// Every "/" is removed from the name, so "/save" registers as "save".
			Main.client.addCommandHandler(Command.replace("/", ""), new CommandHandler() {
				@Override
				public void onCommand(TdApi.Chat chat, TdApi.MessageSender messageSender, String s) {
					// Commands from non-admin senders are ignored without any reply or log.
					if(Main.isAdmin(messageSender))
					{
						try {
							CommandData cd = new CommandData(chat, messageSender, s);
							cmd.onCommand(cd);
						}
						catch (Exception e)
						{
							// The command's own onError decides first; only when it returns false
							// is the exception logged with its stack trace.
							if(!cmd.onError(e))
							{
								Main.Logger.error("Произошла ошибка:");
								e.printStackTrace();
							}
						}
					}
				}
			});
		}

		public int getAPIVersionCode()
		{
			return Main.SaverVersionCode;
		}

		public String getAPIVersion()
		{
			return Main.SaverVersion;
		}

		public Timer getSaverTimer()
		{
			return Main.SaverTimer;
		}

		public MyLogger getLogger()
		{
			return Main.Logger;
		}

		public EventListener registerEventHandler(PluginLoader.Plugin pl, EventListener onEvent)
		{
			PluginLoader.PluginData pld = Main.getPluginData(pl);
			// Returns null and registers nothing when the plugin has no PluginData in Main.
			if(pld == null){Main.Logger.error("RegEvent: Plugin can't be null!"); return null;}
			pld.Listeners.add(onEvent);
			Main.eventManager.registerListener(onEvent, pl);
			return onEvent;
		}

		public EventListener unregisterEvent(PluginLoader.Plugin pl, EventListener Event)
		{
			PluginLoader.PluginData pld = Main.getPluginData(pl);
			if(pld == null){Main.Logger.error("RegEvent: Plugin not found"); return null;}
			// Mirrors registerEventHandler by removing the listener from both the plugin's list
			// and the event manager.
			pld.Listeners.remove(Event);
			Main.eventManager.unregisterListener(Event);
			return Event;
		}

		@Nullable
		public PluginLoader.Plugin getPlugin(String name)
		{
			// Polls every 384 ms until plugin loading has finished, so calling this from the
			// loading thread before that point would never return; an interrupt gives up with
			// null.
			while(!Main.isPluginsLoaded) {
				try {
					Thread.sleep(384);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}

			// Matches the name from the plugin's own pluginInfo(), not from the loader's config,
			// and returns the first match or null.
			for(PluginLoader.PluginData pl : Main.LoadedPlugins)
			{
				if(pl.plugin.pluginInfo().PluginName.equals(name))
				{
					return pl.plugin;
				}
			}

			return null;
		}

		/**
		 * Blocks the calling thread until an event of EventType is published or the thread is
		 * interrupted, then removes its temporary listener.
		 */
		public void StartupAfterEvent(PluginLoader.Plugin pl, final int EventType)
		{
			final AtomicBoolean allow = new AtomicBoolean(false);
			EventListener el = registerEventHandler(pl, new EventListener() {
				@Override
				public Event onEvent(Event event) {
					// The listener keeps the default ALL_EVENTS type, so it receives every event,
					// filters by code itself and returns each event unchanged.
					if(event.EventType == EventType){
						allow.set(true);
					}
					return event;
				}
			});
			// Без данных плагина слушатель не зарегистрирован, и ждать нечего
			if(el == null) return;

			while (!allow.get()){
				try {
					Thread.sleep(384);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			unregisterEvent(pl, el);
		}


		public static class Priorities{
			public static int OWNED = 0;
			public static int BASIC = 1;
			public static int ONLYLISTENER = 2;
		}

		public interface EventListener{
			/**
			 * The defaults make a listener a plain observer of all events on a thread named
			 * "EventListenerThread".
			 */
			default int returnPriorityType(){ return Priorities.ONLYLISTENER; }
			default int returnEventType(){ return Event.ALL_EVENTS; }
			default String returnThreadName(){ return "EventListenerThread"; }
			Event onEvent(Event event);
		}

		public static class Event{
			public int EventType;
			@Nullable
			public Object EventData;
			@Nullable
			public Object UserData;
			/**
			 * A listener sets this flag; publishers check it on the returned event and skip their
			 * normal action when it is true.
			 */
			public boolean onCancelEvent = false;

            /**
             * Zero is reserved for "all events" and is the default listener type; real codes start
             * at 10.
             */
            public static final int ALL_EVENTS = 0;

			public static final int MESSAGE_OTHER_EVENT = 10;
			public static final int MESSAGE_TEXT_EVENT = 11;
			public static final int MESSAGE_PHOTO_EVENT = 12;
			public static final int MESSAGE_VIDEO_EVENT = 13;
			public static final int MESSAGE_VIDEONOTE_EVENT = 14;
			public static final int MESSAGE_FILE_EVENT = 15;
			public static final int MESSAGE_CONTENT_EDITED = 16;

			public static final int ACTIVE_STATE = 21;
			public static final int CLOSING_STATE = 22;
			public static final int CLOSED_STATE = 23;
			public static final int UNLOGGED_STATE = 24;

			public static final int ON_CHAT_SAVE = 31;
			public static final int ON_CHAT_SAVED = 32;
			public static final int ON_CHAT_RENAME = 33;
			public static final int ON_CHAT_RENAME_ERROR = 34;

            public static final int ON_TELEGRAMERROR_PHONENUMBER = 41;
            public static final int ON_TELEGRAMERROR_OTHER = 42;
            public static final int ON_OUT_OF_DISK_SPACE_ERROR  = 43;
            public static final int ON_ERROR_OTHER  = 44;

            public static final int ON_FILE_DOWNLOADING = 51;
            public static final int ON_FILE_DOWNLOAD_SUCCESS = 52;
            public static final int ON_FILE_SAVED = 53;

            public static final int ON_PLUGIN_LOADED = 61;
            public static final int ON_PLUGINS_LOADED = 62;
            public static final int ON_PLUGIN_LOAD_ERROR = 63;

			/**
			 * Returns this so an event can be built and published in one expression.
			 */
			Event create(int eventType, Object EventData)
			{
				this.EventType = eventType;
				this.EventData = EventData;
				return this;
			}

			Event create(int eventType, Object eventData, Object UserData)
			{
				this.EventType = eventType;
				this.EventData = eventData;
				this.UserData = UserData;
				return this;
			}
		}

		public static class MessageEventData{
			public String ChatName;
			public long ChatId;
			public User UserData;
			public Object Message;

			MessageEventData(){}

			MessageEventData create(String ChatName, long ChatId, User UserData, Object Message)
			{
				this.ChatName = ChatName;
				this.ChatId = ChatId;
				this.UserData = UserData;
				this.Message = Message;
				return this;
			}

			public static class User{
				public String UserName;
				public long UserID;
				public Object UserData;

				User(TdApi.User userdata)
				{
					// Joins first and last name with a space, so an empty last name leaves a
					// trailing space, as in "Ann ".
					this.UserName = userdata.firstName + " " + userdata.lastName;
					this.UserID = userdata.id;
					this.UserData = userdata;
				}
			}
		}

		public static class CommandData{
			public String[] args;
			String UserName;
			long UserID;
			public String ChatName;
			public long ChatID;

			public TdApi.Chat Chat;

			CommandData(TdApi.Chat c, TdApi.MessageSender se, String args)
			{
				// Splitting on a single space keeps empty pieces: "a  b" gives ["a", "", "b"] and
				// an empty string gives [""].
				this.args = args.split(" ");
				this.ChatName = c.title;
				this.ChatID = c.id;
				this.Chat = c;
			}
		}

		public interface Command
		{
			void onCommand(CommandData cd);
			/** @return return true if this error was handled else return false */
			boolean onError(Exception e);
		}

		public int getTGState()
		{
			return Main.State;
		}

        public TdApi.User getMe()
        {
            return Main.UserAcc;
        }

		public void PermanentlySaveChats()
		{
			Main.putChatsToFiles();
		}

        public TdApi.DownloadedFileCounts getDownloadsList()
        {
            return null;
        }

		public ForkJoinPool getThreadPool(){ return Main.ThreadPool; }
}

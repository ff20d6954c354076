/*
 * Signs in to an e-mail account and browses it, with EmailPickerViewModel holding all the state.
 * The Next button checks the address and asks the view model to look up the server settings. When
 * the connectivity prompt fires, the fragment connects using the looked-up settings and the typed
 * password. The screen state switches between the account form and the list. The items state fills
 * one adapter that mixes folders, messages and a null "up" row. Tapping a message builds an
 * account URL and starts ActivityEmailConversation with the message's details.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel;
import com.torrofen.printhand.R;

import jakarta.mail.URLName;

import mailcore.Account;

/**
 * The e-mail account's details: the address and password (the servers are looked up as the
 * e-mail picker does, through its view model, which also reopens the account it kept), then its
 * folders and messages; a message opens in the conversation screen.
 */
public class FragmentDetailsEmails extends FragmentDetails {

	/**
	 * Assigned in onViewCreated, so the listeners set up in onCreateView can use it only after
	 * that method has run.
	 */
	private EmailPickerViewModel viewModel;
	private View accountForm;
	private ListView listView;
	private EditText addressView;
	private EditText passwordView;
	private TextView errorView;
	/**
	 * Holds Object items: a MailFolder, a MailMessage, or null for the up row. Both getView and
	 * the click listener branch on that type.
	 */
	private ArrayAdapter<Object> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_details_emails, container, false);
		accountForm = view.findViewById(R.id.email_input);
		addressView = view.findViewById(R.id.email_address);
		passwordView = view.findViewById(R.id.server_password);
		errorView = view.findViewById(R.id.connectivity_error);
		listView = view.findViewById(android.R.id.list);
		adapter = new ArrayAdapter<Object>(inflater.getContext(), android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when one is given; the root of simple_list_item_1 is a
				// TextView, which is why the cast holds.
				TextView row = (TextView) (convertView != null ? convertView
						: LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
				Object item = getItem(position);
				// null is the row that leads to the parent folder.
				row.setText(item == null ? getString(R.string.up) : item instanceof EmailPickerViewModel.MailFolder
						? ((EmailPickerViewModel.MailFolder) item).getName() : ((EmailPickerViewModel.MailMessage) item).getSubject());
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, row, position, id) -> {
			Object item = adapter.getItem(position);
			if (item == null) {
				viewModel.navigateBack();
			} else if (item instanceof EmailPickerViewModel.MailFolder) {
				viewModel.enterFolder((EmailPickerViewModel.MailFolder) item);
			} else {
				openConversation((EmailPickerViewModel.MailMessage) item);
			}
		});
		view.findViewById(R.id.email_next).setOnClickListener(v -> {
			// Trimmed so that spaces around a typed or pasted address do not make the pattern
			// fail.
			String address = addressView.getText().toString().trim();
			// The lookup splits the address at "@", so only a whole address goes on.
			if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
				viewModel.lookUpSettings(address);
			} else {
				// The message appears on the field itself, and nothing is passed to the view
				// model.
				addressView.setError(getString(R.string.email_address_invalid));
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// ViewModelProvider(this) scopes the model to this fragment rather than the activity, so
		// the model outlives a configuration change of this fragment.
		viewModel = new ViewModelProvider(this).get(EmailPickerViewModel.class);
		viewModel.getScreenState().observe(getViewLifecycleOwner(), state -> {
			// Any state other than CONTENT shows the form, so the form stays up until the content
			// is ready.
			boolean content = state == EmailPickerViewModel.ScreenState.CONTENT;
			accountForm.setVisibility(content ? View.GONE : View.VISIBLE);
			listView.setVisibility(content ? View.VISIBLE : View.GONE);
		});
		// Once the servers are looked up, the account connects with the password entered: IMAP
		// where the lookup found it, else POP3.
		viewModel.getConnectivityPrompt().observe(getViewLifecycleOwner(), prompt -> {
			// POP is chosen only when IMAP has no host and POP has one; when both hosts are empty,
			// IMAP is used. For example, an IMAP host of "" with a set POP host gives POP.
			EmailPickerViewModel.ConnectionSettings found = viewModel.getImapSettings().getHost().isEmpty() && !viewModel.getPopSettings().getHost().isEmpty()
					? viewModel.getPopSettings() : viewModel.getImapSettings();
			// The prompt value itself is ignored; the settings are rebuilt with the field's
			// password and every other part is copied unchanged from the chosen settings.
			viewModel.connect(new EmailPickerViewModel.ConnectionSettings(found.getProtocol(), found.getUser(),
					passwordView.getText().toString(), found.getHost(), found.getPort(), found.getSecurity()));
		});
		viewModel.getConnectivityError().observe(getViewLifecycleOwner(), error -> {
			errorView.setText(error);
			// A null error clears the text and hides the view; any other value shows it.
			errorView.setVisibility(error != null ? View.VISIBLE : View.GONE);
		});
		viewModel.getItemsState().observe(getViewLifecycleOwner(), items -> {
			// Replaces the whole list on every update; clear and addAll each notify the ListView.
			adapter.clear();
			adapter.addAll(items);
		});
	}

	/** The conversation screen reads the message by its server id from the account's store. */
	private void openConversation(EmailPickerViewModel.MailMessage message) {
		// Takes the POP settings when the connected protocol is POP3, otherwise the IMAP settings.
		EmailPickerViewModel.ConnectionSettings settings = viewModel.connectedProtocol() == EmailPickerViewModel.Protocol.POP3
				? viewModel.getPopSettings() : viewModel.getImapSettings();
		// SSL selects the protocol's secure scheme name; any other security mode selects the plain
		// one.
		String protocol = settings.getSecurity() == EmailPickerViewModel.SecurityMode.SSL ? settings.getProtocol().getSecure() : settings.getProtocol().getPlain();
		// An empty port becomes -1, which URLName treats as no port; text that is not a number
		// throws NumberFormatException.
		int port = settings.getPort().isEmpty() ? -1 : Integer.parseInt(settings.getPort());
		Intent intent = new Intent(requireContext(), ActivityEmailConversation.class);
		intent.putExtra("type", getType());
		// The account is passed as a URLName string that carries the host, port, user and
		// password; the file part is null.
		intent.putExtra("account", new Account(new URLName(protocol, settings.getHost(), port, null, settings.getUser(), settings.getPassword()).toString()));
		intent.putExtra("folder", message.getFolder());
		intent.putExtra("mess_uid", message.getUid());
		intent.putExtra("title", message.getSubject());
		intent.putExtra("from", message.getFrom());
		if (message.getDate() != null) {
			// The date is optional and is added only when the message has one, formatted for the
			// device with both date and time.
			intent.putExtra("date", DateUtils.formatDateTime(requireContext(), message.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		}
		startActivity(intent);
	}
}
